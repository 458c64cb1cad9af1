package com.example.ecgsmartapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * All state lives in fields so the anonymous listeners created in onCreate can read and change it;
 * a filter change, gain change or marker move works by editing these fields and rebuilding the
 * dataset series from them.
 */
public class Pag2 extends Activity {

    /**
     * Name of the recording, taken from the intent extra "scelta"; it is looked up under the app's
     * external files directory in files_folder and also starts the chart title.
     */
    public String file_name;
    public LinearLayout layout_graph;
    /**
     * get_1 and get_2 arm the chart so the next tap picks marker 1 or 2; p1left/p1right and
     * p2left/p2right move a picked marker by Delta_X samples and stay hidden until that marker
     * exists; clear1 removes both markers; button_filter2 opens the filter menu.
     */
    public Button clear1, button_filter2, get_1, get_2, p1left, p1right, p2left, p2right;
    public Button button_gain_plus, button_gain_minus;
    public TextView tx_gain, tx_pt_12;
    /**
     * Created only at the end of onCreate, after the first filtering run; every handler that
     * repaints uses it.
     */
    public GraphicalView mChart;
    /**
     * Series 0 of the dataset is the ECG trace (xSeries) and series 1 is the marker set
     * (point_12); these indices match the two renderers added to mRenderer, so handlers that clear
     * the dataset re-add both in this order.
     */
    public XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    public XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    public XYSeries xSeries = new XYSeries("X Series");
    /**
     * Each picked marker is stored as two points, at x and x+1 with the same y, so this series
     * holds 0, 2 or 4 points depending on done_1 and done_2.
     */
    public XYSeries point_12 = new XYSeries("selection");
    /**
     * done_1/done_2 are 1 when marker 1/2 is set and 0 otherwise. low_pass_filter_id picks a
     * coefficient table by its number (25, 35, 40, 100, 150), and 0 bypasses the low-pass stage;
     * high_pass_filter_id does the same with 1010 to 1100. A non-zero wandering_id turns baseline
     * subtraction on, notch_MA 1 replaces the mains notch with a moving average, and lead holds
     * the first digit of Settings.txt.
     */
    public int done_1, done_2, lead, low_pass_filter_id = 40, high_pass_filter_id = 0, wandering_id = 1, notch_MA = 0;
    /**
     * Both places that set the chart title join plot_title_0 + plot_title_1 + plot_title_2 +
     * plot_title_3 + plot_title_50_60, so each menu item edits only the piece for the setting it
     * changes.
     */
    public String plot_title_1 = "ECG - band: 0.1", plot_title_2 = "-40 Hz", plot_title_3 = " - baseline removed", plot_title_0 = "", plot_title_50_60 = "" ;
    /**
     * Sampling rate in samples per second. Chart x values are sample indices, so a time is
     * index/Fs seconds: 90 samples is 150 ms, and the initial 8 s window spans 4800 samples.
     */
    public int Fs = 600;
    public LinearLayout.LayoutParams layoutParams;
    /**
     * Display multiplier applied when the series is built and when a moved marker's y is
     * recomputed. The gain buttons step it by 0.5 between 0.5 and 5; multiples of 0.5 are exact in
     * binary, so the equality checks on the limits are reached.
     */
    public double gain_x = 1;
    public String files_folder = "ECG_Files";

    public EditText edit_1;
    /**
     * Marker coordinates as read from the chart: x is a sample index and y is the plotted value,
     * which already includes gain_x.
     */
    public Double x_1,y_1,x_2,y_2;
    public int x_1_index, x_2_index;

    /**
     * vector holds the mean-removed raw samples. vector_low_high_pass_filtered has the same length
     * and receives the filter chain's output; the gain and caliper handlers read it without
     * rerunning the filters.
     */
    public double[] vector_low_high_pass_filtered, vector;
    /**
     * PQ and PQ_x hold the value and sample index of each baseline point found, ind_PQ counts them
     * and n_PQ caps them; PQ_interp is the per-sample baseline subtracted when wandering_id is
     * non-zero.
     */
    public double[] PQ, PQ_interp;
    public int[] PQ_x;
    public int n_PQ, ind_PQ, delta_interp_x;
    public double delta_interp_y;

    /**
     * Active coefficients for the two cascaded high-pass sections and, below, the two low-pass
     * sections (B numerator, A denominator, 1 first section, 2 second). They are filled by copying
     * element by element from the per-id tables further down, and no shown code writes to those
     * tables.
     */
    public double[] filter_hB1 = new double[3];
    public double[] filter_hA1 = new double[3];
    public double[] filter_hB2 = new double[3];
    public double[] filter_hA2 = new double[3];

    public double[] filter_lB1 = new double[3];
    public double[] filter_lA1 = new double[3];
    public double[] filter_lB2 = new double[3];
    public double[] filter_lA2 = new double[3];

    /**
     * Delay lines for those four sections, newest value at index 0; the A buffers hold past
     * outputs at indices 1 and 2, and index 0 is never read.
     */
    public double[] buffer_fhB1 ={0, 0, 0};
    public double[] buffer_flB1 ={0, 0, 0};
    public double[] buffer_fhA1 ={0, 0, 0};
    public double[] buffer_flA1 ={0, 0, 0};
    public double[] buffer_fhB2 ={0, 0, 0};
    public double[] buffer_flB2 ={0, 0, 0};
    public double[] buffer_fhA2 ={0, 0, 0};
    public double[] buffer_flA2 ={0, 0, 0};

    /**
     * Per-section gains that multiply only the numerator sum; they are replaced together with the
     * coefficients.
     */
    public double G1_high=1, G2_high=1, G1_low=1, G2_low=1;
    /**
     * Last output of every section, kept between samples because each section feeds it back as
     * y[n-1]; output4_50_60 is the mains stage's result, which the low-pass stage reads.
     */
    public double output_low1=0, output_low2=0, output_high1=0, output_high2=0;
    public double output1_50_60=0, output2_50_60=0, output3_50_60=0, output4_50_60=0;
    /**
     * 0 means no mains stage; 50 or 60 picks the matching notch or moving-average path in
     * filtering_function.
     */
    public int notch50or60 = 0;

    /**
     * Five-tap difference kernel, applied twice in a row to the filtered signal for beat
     * detection. With the newest sample at index 0, one pass gives -2x[n] - x[n-1] + x[n-3] +
     * 2x[n-4].
     */
    public double[] buffer_der1 ={0, 0, 0, 0, 0};
    public double[] buffer_der2 ={0, 0, 0, 0, 0};
    public double[] der ={-2, -1, 0, 1, 2};
    public double output_der1=0, output_der2=0;
    /**
     * Last 200 second-difference values, newest at index 0, so index 100 is the value from 100
     * samples earlier and indices 90 to 110 surround it.
     */
    public double[] buffer_wandering= new double[200];
    public double summ = 0, threshold = 0;

    /**
     * 50 Hz mains path: num/den_filter_50 is applied as two identical sections, then
     * num/den_filter_100 as two more. G scales each numerator sum, and den[0] is never read, so
     * each section behaves as if it were 1.
     */
    double[] num_filter_50 ={1, -1.731688047696030,  0.999790560489761};
    double[] den_filter_50 ={1, -1.695774820284193, 0.958550747036629};
    double G_filter_50 = 0.9801104055521309;
    double[] num_filter_100 ={1,  -0.999790560489760, 0.999790560489761};
    double[] den_filter_100 ={1,  -0.979056048976068, 0.958550747036629};
    double G_filter_100 = 0.9794899854086989;

    /**
     * Same layout for the 60 Hz path, with the _60 pair followed by the _120 pair.
     */
    double[] num_filter_60 ={1, -1.617695108503741,  0.999790560489761};
    double[] den_filter_60 ={1, -1.584145964134460, 0.958550747036629};
    double G_filter_60 = 0.9798734714962504;
    double[] num_filter_120 ={1,  -0.617904548013980, 0.999790560489761};
    double[] den_filter_120 ={1,  -0.605089915158392, 0.958550747036629};
    double G_filter_120 = 0.9794336030555506;

    /**
     * Delay lines for the first use of each mains section; the buffer2_ arrays below serve the
     * second, identical use, so the two passes keep separate state.
     */
    double[] buffer_num_filter_50 ={0, 0, 0};
    double[] buffer_den_filter_50 ={0, 0, 0};
    double[] buffer_num_filter_60 ={0, 0, 0};
    double[] buffer_den_filter_60 ={0, 0, 0};
    double[] buffer_num_filter_100 ={0, 0, 0};
    double[] buffer_den_filter_100 ={0, 0, 0};
    double[] buffer_num_filter_120 ={0, 0, 0};
    double[] buffer_den_filter_120 ={0, 0, 0};

    double[] buffer2_num_filter_50 ={0, 0, 0};
    double[] buffer2_den_filter_50 ={0, 0, 0};
    double[] buffer2_num_filter_60 ={0, 0, 0};
    double[] buffer2_den_filter_60 ={0, 0, 0};
    double[] buffer2_num_filter_100 ={0, 0, 0};
    double[] buffer2_den_filter_100 ={0, 0, 0};
    double[] buffer2_num_filter_120 ={0, 0, 0};
    double[] buffer2_den_filter_120 ={0, 0, 0};

    /**
     * Moving-average windows used when notch_MA is 1: 12 samples on the 50 Hz path and 10 on the
     * 60 Hz path. At Fs = 600 these span 20 ms and about 16.7 ms, one full cycle of 50 and 60 Hz
     * respectively.
     */
    double[] buffer0_50 ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    double[] buffer0_60 ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Low-pass tables are keyed by the number in their names, which low_pass_filter_id matches;
     * each has two sections with numerator {1, 2, 1}, a denominator and a gain. The high-pass
     * tables below use numerator {1, -2, 1} and are keyed by high_pass_filter_id.
     */
    double[] A1_low25 = {1, -1.757753609482727, 0.819760442927314},	A2_low25 = {1, -1.559054301141692, 0.614051781937882},	B1_low25 = {1, 2, 1},	B2_low25 = {1, 2, 1};
    double	G1_low25 = 0.015501708361147,	G2_low25 = 0.013749370199048;

    double[] A1_low35 = {1, -1.641977617376592,0.758796104516994}, A2_low35 = {1, -1.402731984362635,0.5025293424645710}, B1_low35 = {1, 2, 1},	B2_low35= {1, 2, 1};
    double G1_low35 = 0.0292046217851,	G2_low35 = 0.024949339525484;

    double[] A1_low40 = {1, -1.581005271466872,0.730625726656938}, A2_low40 = {1, -1.328044221785862,0.453725384627135}, B1_low40 = {1, 2, 1},	B2_low40= {1, 2, 1};
    double G1_low40 = 0.037405113797517,	G2_low40 = 0.031420290710318;

    double[] A1_low100 = {1, -0.751081421656940, 0.502162843313880},  A2_low100= {1, -0.555523722444109, 0.111047444888218}, B1_low100 = {1, 2, 1},	B2_low100= {1, 2, 1};
    double G1_low100 = 0.187770355414235, G2_low100 = 0.138880930611027;

    double[] A1_low150 = {1, 0, 0.446462692171690},  A2_low150= {1, 0, 0.039566129896580}, B1_low150 = {1, 2, 1},	B2_low150= {1, 2, 1};
    double G1_low150 = 0.361615673042922, G2_low150 = 0.259891532474145;

    /**
     * The menu pairs ids 1010, 1015, 1025, 1050 and 1100 with the title bands 0.1, 0.15, 0.25, 0.5
     * and 1.
     */
    double[] A1_high1010 = {1, -1.999197734721228, 0.999198830904549},  A2_high1010= {1, -1.998065806264844, 0.998066901827515}, B1_high1010 = {1, -2, 1},	B2_high1010= {1, -2, 1};
    double G1_high1010 = 0.999599141406445,  G2_high1010 = 0.999033177023090;

    double[] A1_high1015 = {1, -1.998796021366643, 0.998798487284930},  A2_high1015= {1, -1.997099290226235, 0.997101754051262}, B1_high1015 = {1, -2, 1},	B2_high1015= {1, -2, 1};
    double G1_high1015 = 0.999398627162893,  G2_high1015 = 0.998550261069374;

    double[] A1_high1025 = {1, -1.997991434939058, 0.997998281967313},  A2_high1025= {1, -1.995167418322513, 0.995174255672988}, B1_high1025 = {1, -2, 1},B2_high1025= {1, -2, 1};
    double G1_high1025 = 0.998997429226593, G2_high1025 = 0.997585418498875;

    double[] A1_high1050 = {1, -1.995973219799735, 0.996000580481828},  A2_high1050= {1, -1.990344492411856, 0.990371775935689}, B1_high1050 = {1, -2, 1},B2_high1050= {1, -2, 1};
    double G1_high1050 = 0.997993450070391, G2_high1050 = 0.995179067086886;

    double[] A1_high1100 = {1, -1.991908009819602, 0.992017233388420},  A2_high1100= {1, -1.980727460109226, 0.980836070607794}, B1_high1100 = {1, -2, 1},B2_high1100= {1, -2, 1};
    double G1_high1100 = 0.995981310802006, G2_high1100 = 0.990390882679255;

    /**
     * Chart text sizes and line width are chosen from pixel_density in onCreate. width and height
     * are in pixels and feed both the screen diagonal and the initial y range.
     */
    public int pixel_density, size_AxisTitleTextSize, size_LabelsTextSize, size_ChartTitleTextSize, size_LineWidth;
    public double width, height, screenInches;
    /**
     * Delta_X is the marker step in samples: 3 samples is 5 ms at Fs = 600.
     */
    public int numero_step_asse_x = 15, Delta_X= 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pag2);

        // Both markers start unset, so the dX/dY text appears only once both have been picked.
        done_1 = 0;
        done_2=0;

        // If the extra is absent, file_name is null and Java string concatenation makes the title
        // start with "null;".
        file_name = getIntent().getStringExtra("scelta");
        edit_1 = findViewById(R.id.edit_value1);
        get_1 = findViewById(R.id.get_value1);
        get_2 = findViewById(R.id.get_value2);
        clear1 = findViewById(R.id.clear1);
        button_filter2 = findViewById(R.id.button_filter2);
        layout_graph = findViewById(R.id.graph2);
        button_gain_plus = findViewById(R.id.gain_plus);
        button_gain_minus = findViewById(R.id.gain_minus);
        tx_gain = findViewById(R.id.textGain);
        plot_title_0 = file_name + ";  ";
        // The field only shows results; disabling it stops typing, while setText still updates it.
        edit_1.setEnabled(false);
        button_gain_plus.setEnabled(true);
        button_gain_minus.setEnabled(true);

        // The move buttons stay hidden until their marker is picked, since they read x_1 or x_2.
        p1left = findViewById(R.id.P1_left);
        p1right = findViewById(R.id.P1_right);
        p1left.setVisibility(View.GONE);
        p1right.setVisibility(View.GONE);
        p2left = findViewById(R.id.P2_left);
        p2right = findViewById(R.id.P2_right);
        p2left.setVisibility(View.GONE);
        p2right.setVisibility(View.GONE);

        // Used only for its byte length, which sizes the sample array further down.
        File recording_file = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder, file_name);

        try {
            // Screen diagonal in inches from pixel size and density; for example, 1080 x 2340 at
            // 440 dpi gives 2.45 x 5.32 inches and a 5.86 inch diagonal.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
            height = dm.heightPixels;
            pixel_density = dm.densityDpi;
            double wi=width/pixel_density;
            double hi=height/pixel_density;
            screenInches = Math.sqrt(Math.pow(wi,2)+Math.pow(hi,2));
        }
        catch (Exception ex){
            // If the metrics fail, density falls back to 480 and screenInches stays 0, so the
            // medium chart sizes and the smallest widget text sizes are used.
            pixel_density = 480;
        }

        // Three tiers by density: above 650, below 330, and everything else; a 480 dpi device gets
        // labels 25, line width 10, axis titles 30 and chart title 35.
        if (pixel_density > 650) {
            size_LabelsTextSize = 35;
            size_LineWidth = 18;
            size_AxisTitleTextSize = 40;
            size_ChartTitleTextSize = 45;
            //Small
        } else if (pixel_density < 330) {
            size_LabelsTextSize = 13;
            size_LineWidth = 5;
            size_AxisTitleTextSize = 13;
            size_ChartTitleTextSize = 15;
            //Medium
        }else {
            size_LabelsTextSize = 25;
            size_LineWidth = 10;
            size_AxisTitleTextSize = 30;
            size_ChartTitleTextSize = 35;
        }

        // Widget text sizes in sp are chosen by diagonal: above 6 inches, below 4, or in between.
        if(screenInches>6){
            edit_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            tx_gain.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            button_gain_plus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            button_gain_minus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            button_filter2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            clear1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            get_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
            get_2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14);
        }else if(screenInches<4){
            edit_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 8);
            tx_gain.setTextSize( TypedValue.COMPLEX_UNIT_SP, 8);
            button_gain_plus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            button_gain_minus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            button_filter2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            clear1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            get_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            get_2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
        }else{
            edit_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            tx_gain.setTextSize( TypedValue.COMPLEX_UNIT_SP, 10);
            button_gain_plus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            button_gain_minus.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            button_filter2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            clear1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            get_1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
            get_2.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12);
        }


        try {

            // Settings.txt lines are joined with no separator, then character 0 is read as lead
            // and character 2 as the mains choice, so "1,5" yields lead 1 and 50 Hz. A mains digit
            // of 0 means none, 6 means 60 Hz, and any other digit means 50 Hz.
            int notch50or60_ID = 0;
            File f_Settings = new File(getFilesDir(), "Settings.txt");
            InputStream inputStream = new FileInputStream(f_Settings);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String read_settings;
            StringBuilder builder_settings = new StringBuilder("");
            while ((read_settings = bufferedReader.readLine()) != null) {
                builder_settings.append(read_settings);
            }
            String settings_string = builder_settings.toString();
            // A missing file, or a non-digit at either position, throws into the catch below.
            // Every field not yet assigned keeps its initial value: baseline removal on, no mains
            // stage, and an empty mains title.
            lead = Integer.parseInt(String.valueOf(settings_string.charAt(0)));
            notch50or60_ID = Integer.parseInt(String.valueOf(settings_string.charAt(2)));
            if(notch50or60_ID==0){notch50or60=0;
            }else if(notch50or60_ID==6){notch50or60=60;
            }else{notch50or60=50;}

            // Lead 1 turns baseline removal on for the first filtering run; any other value turns
            // it off and drops that part of the title.
            if(lead == 1) {
                wandering_id  = 1;
                plot_title_3 = " - baseline removed";
            }else{
                wandering_id  = 0;
                plot_title_3 = "";
            }

            if (notch50or60== 50) {
                plot_title_50_60 = " ~ 50 Hz";
            }else if (notch50or60== 60) {
                plot_title_50_60 = " ~ 60 Hz";
            }else if (notch50or60== 0) {
                plot_title_50_60 = " ~ none";
            }

            bufferedReader.close();
            inputStream.close();
        } catch (Exception e) {
        }

        // Arming marker 1: zoom, pan and both pick buttons are switched off so the next tap is
        // read as a point selection, and a click listener is installed on the chart. That listener
        // stays installed after the tap, so later taps on the chart keep reaching it until get_2
        // installs its own.
        get_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRenderer.setZoomEnabled(false, false);
                get_1.setEnabled(false);
                get_2.setEnabled(false);
                mRenderer.setZoomButtonsVisible(false);
                mRenderer.setPanEnabled(false);
                mChart.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Null when the tap selected no point of any series; that case clears
                        // marker 1 but keeps marker 2.
                        SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                        point_12.clear();
                        if (seriesSelection == null) {
                            edit_1.setText("no point selected");
                            done_1 = 0;
                        } else {
                            // The series' x values are sample indices, so x_1 is one too, which
                            // the dX conversion and the move buttons rely on.
                            x_1 = seriesSelection.getXValue();
                            y_1 = seriesSelection.getValue();

                            if (done_2 > 0) {
                                // dX in ms is the index difference times 1000/Fs; for example, x_1
                                // = 300 and x_2 = 450 give 150 * 1000 / 600 = 250 ms. dY is the
                                // plain difference of plotted values, so it scales with gain_x.
                                edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                            }else{
                                edit_1.setText("");
                            }
                            done_1 = 1;
                            // Once marker 1 exists, its pick button is swapped for its two move
                            // buttons.
                            get_1.setVisibility(View.GONE);
                            p1right.setVisibility(View.VISIBLE);
                            p1left.setVisibility(View.VISIBLE);
                        }

                        // Zoom, pan and the pick buttons come back whether or not a point was
                        // found.
                        mRenderer.setZoomEnabled(true, true);
                        get_1.setEnabled(true);
                        get_2.setEnabled(true);
                        mRenderer.setZoomButtonsVisible(true);
                        mRenderer.setPanEnabled(true);

                        // The marker series was cleared above, so it is rebuilt from both flags
                        // each time.
                        if (done_1 > 0) {
                            point_12.add(x_1, y_1);
                            point_12.add(x_1+1, y_1);
                        }
                        if (done_2 > 0) {
                            point_12.add(x_2, y_2);
                            point_12.add(x_2+1, y_2);
                        }
                        mChart.repaint();
                    }
                });
            }
        });

        // Same flow as get_1, but for marker 2: it writes x_2, y_2 and done_2 and leaves marker 1
        // untouched.
        get_2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRenderer.setZoomEnabled(false, false);
                get_1.setEnabled(false);
                get_2.setEnabled(false);
                mRenderer.setZoomButtonsVisible(false);
                mRenderer.setPanEnabled(false);
                mChart.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                        point_12.clear();
                        if (seriesSelection == null) {
                            edit_1.setText("no point selected");
                            done_2 = 0;
                        } else {
                            x_2 = seriesSelection.getXValue();
                            y_2 = seriesSelection.getValue();

                            if (done_1 > 0) {
                                edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                            }else{
                                edit_1.setText("");
                            }
                            done_2 = 1;
                            get_2.setVisibility(View.GONE);
                            p2right.setVisibility(View.VISIBLE);
                            p2left.setVisibility(View.VISIBLE);
                        }

                        mRenderer.setZoomEnabled(true, true);
                        get_1.setEnabled(true);
                        get_2.setEnabled(true);
                        mRenderer.setZoomButtonsVisible(true);
                        mRenderer.setPanEnabled(true);

                        if (done_1 > 0) {
                            point_12.add(x_1, y_1);
                            point_12.add(x_1+1, y_1);
                        }
                        if (done_2 > 0) {
                            point_12.add(x_2, y_2);
                            point_12.add(x_2+1, y_2);
                        }
                        mChart.repaint();
                    }
                });
            }
        });

        // Removes both markers and the read-out, shows both pick buttons again, and re-enables
        // zoom, pan and picking even if a pick was armed.
        clear1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRenderer.setZoomEnabled(true, true);
                get_1.setEnabled(true);
                get_2.setEnabled(true);
                mRenderer.setZoomButtonsVisible(true);
                mRenderer.setPanEnabled(true);

                point_12.clear();
                done_1 = 0;
                done_2 = 0;
                mChart.repaint();
                edit_1.setText("");
                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });

        // Moves marker 1 three samples left only while the new index stays above 1: x_1 = 6 moves
        // to 3, but x_1 = 4 stays. y is re-read from the full filtered array, so it can reach the
        // odd indices that the plotted series skips.
        p1left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (x_1 - Delta_X > 1) {
                    x_1 = x_1 - Delta_X;
                    // The cast through double unboxes the Double before it is truncated to an
                    // index.
                    int index_1= (int) (double)x_1;
                    // y is rebuilt the same way the series is: baseline-subtracted when enabled,
                    // then multiplied by gain_x.
                    if (wandering_id != 0) {
                        y_1 = (vector_low_high_pass_filtered[index_1]-PQ_interp[index_1])*gain_x;
                    }else{
                        y_1 = vector_low_high_pass_filtered[index_1]*gain_x;
                    }
                    if (done_2 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                    }else{
                        edit_1.setText("");
                    }

                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add(x_1+1, y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add(x_2+1, y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        p1right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This bound keeps the new index below the array length, so the read below stays
                // in range.
                if (x_1 + Delta_X < vector_low_high_pass_filtered.length) {
                    x_1 = x_1 + Delta_X;
                    int index_1= (int) (double)x_1;
                    if (wandering_id != 0) {
                        y_1 = (vector_low_high_pass_filtered[index_1]-PQ_interp[index_1])*gain_x;
                    }else{
                        y_1 = vector_low_high_pass_filtered[index_1]*gain_x;
                    }
                    if (done_2 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                    }else{
                        edit_1.setText("");
                    }

                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add(x_1+1, y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add(x_2+1, y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        // Marker 2 counterparts of the two handlers above, with the same bounds and the same y
        // recomputation.
        p2left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (x_2 - Delta_X > 1) {
                    x_2 = x_2 - Delta_X;
                    int index_2= (int) (double)x_2;
                    if (wandering_id != 0) {
                        y_2 = (vector_low_high_pass_filtered[index_2]-PQ_interp[index_2])*gain_x;
                    }else{
                        y_2 = vector_low_high_pass_filtered[index_2]*gain_x;
                    }
                    if (done_1 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                    }else{
                        edit_1.setText("");
                    }

                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add(x_1+1, y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add(x_2+1, y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        p2right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (x_2 + Delta_X < vector_low_high_pass_filtered.length) {
                    x_2 = x_2 + Delta_X;
                    int index_2= (int) (double)x_2;
                    if (wandering_id != 0) {
                        y_2 = (vector_low_high_pass_filtered[index_2]-PQ_interp[index_2])*gain_x;
                    }else{
                        y_2 = vector_low_high_pass_filtered[index_2]*gain_x;
                    }
                    if (done_1 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", Math.abs(x_2-x_1)*1000/Fs) + " [ms],    dY="+String.format("%.1f", Math.abs(y_2-y_1))+ " [mV]");
                    }else{
                        edit_1.setText("");
                    }

                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add(x_1+1, y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add(x_2+1, y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        // Raises the gain by 0.5 and disables this button on reaching 5. The series is rebuilt
        // from the stored filtered data without refiltering, and both markers are dropped because
        // their stored y values used the old gain.
        button_gain_plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gain_x = gain_x + 0.5;
                tx_gain.setText("Gain: x" + String.valueOf(gain_x));

                if (gain_x == 5) {
                    button_gain_plus.setEnabled(false);
                }
                button_gain_minus.setEnabled(true);

                xSeries.clear();
                // Every second sample is plotted, as in filtering_function, so the x axis stays in
                // sample indices.
                for (int i = 0; i < vector_low_high_pass_filtered.length; i = i+2) {
                    if (wandering_id != 0) {
                        xSeries.add(i, (vector_low_high_pass_filtered[i]-PQ_interp[i])*gain_x);
                    }else{
                        xSeries.add(i, vector_low_high_pass_filtered[i] * gain_x);
                    }
                }

                dataset.clear();
                dataset.addSeries(0, xSeries);

                point_12.clear();
                edit_1.setText("");
                done_1 = 0;
                done_2 = 0;
                dataset.addSeries(1, point_12);
                mChart.repaint();

                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });

        // Lowers the gain by 0.5 and disables this button at 0.5; otherwise it mirrors the plus
        // handler.
        button_gain_minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gain_x = gain_x - 0.5;
                tx_gain.setText("Gain: x " + String.valueOf(gain_x));

                if (gain_x == 0.5) {
                    button_gain_minus.setEnabled(false);
                }
                button_gain_plus.setEnabled(true);

                xSeries.clear();
                for (int i = 0; i < vector_low_high_pass_filtered.length; i = i+2) {
                    if (wandering_id != 0) {
                        xSeries.add(i, (vector_low_high_pass_filtered[i]-PQ_interp[i])*gain_x);
                    }else{
                        xSeries.add(i, vector_low_high_pass_filtered[i] * gain_x);
                    }
                }
                dataset.clear();
                dataset.addSeries(0, xSeries);

                point_12.clear();
                edit_1.setText("");
                done_1 = 0;
                done_2 = 0;
                dataset.addSeries(1, point_12);
                mChart.repaint();

                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });

        // Opening the menu restores the pick buttons at once; the markers themselves are cleared
        // only after an item is chosen.
        button_filter2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);

                PopupMenu popup = new PopupMenu(Pag2.this, button_filter2);
                popup.getMenuInflater().inflate(R.menu.menu_filter_2, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each item changes only the settings it names, so low-pass, high-pass,
                        // mains and baseline choices combine across picks; filter1_2 and any
                        // unlisted id reset every setting. Baseline removal is switched on only by
                        // filter_base_line and off only by those two resets.
                        switch (item.getItemId()) {

                            case R.id.filter_base_line:
                                wandering_id = 1;
                                plot_title_3 = " - baseline removed";
                                break;

                            case R.id.filter1_2:
                                high_pass_filter_id = 0;
                                low_pass_filter_id = 0;
                                wandering_id = 0;
                                notch50or60 = 0;
                                notch_MA = 0;
                                plot_title_1 =  "ECG - band: 0.1";
                                plot_title_2 = "-150 Hz";
                                plot_title_3 = "";
                                plot_title_50_60 = "";
                                break;

                            case R.id.filter2_2:
                                high_pass_filter_id = 1010;
                                plot_title_1 = "ECG - band: 0.1";
                                break;

                            case R.id.filter3_2:
                                high_pass_filter_id = 1015;
                                plot_title_1 = "ECG - band: 0.15";
                                break;

                            case R.id.filter4_2:
                                high_pass_filter_id = 1025;
                                plot_title_1 = "ECG - band: 0.25";
                                break;

                            case R.id.filter5_2:
                                high_pass_filter_id = 1050;
                                plot_title_1 = "ECG - band: 0.5";
                                break;

                            case R.id.filter6_2:
                                high_pass_filter_id = 1100;
                                plot_title_1 = "ECG - band: 1";
                                break;

                            case R.id.filter7_2:
                                low_pass_filter_id = 25;
                                plot_title_2 = "-25 Hz";
                                break;

                            case R.id.filter8_2:
                                // While the moving average is on, the title keeps its "-25 Hz" and
                                // only the id changes; the same holds for the 40, 100 and 150
                                // items below.
                                low_pass_filter_id = 35;
                                if (notch_MA == 0){
                                    plot_title_2 = "-35 Hz";
                                }
                                break;

                            case R.id.filter9_2:
                                low_pass_filter_id = 40;
                                if (notch_MA == 0){
                                    plot_title_2 = "-40 Hz";
                                }
                                break;

                            case R.id.filter10_2:
                                low_pass_filter_id = 100;
                                if (notch_MA == 0){
                                    plot_title_2 = "-100 Hz";
                                }
                                break;

                            case R.id.filter11_2:
                                low_pass_filter_id = 150;
                                if (notch_MA == 0){
                                    plot_title_2 = "-150 Hz";
                                }
                                break;

                            // The moving-average items switch the mains stage and write "-25 Hz"
                            // into the title without changing low_pass_filter_id.
                            case R.id.filter12_2:
                                notch50or60 = 50;
                                notch_MA = 1;
                                plot_title_2 = "-25 Hz";
                                plot_title_50_60 = " ~ 50 Hz";
                                break;

                            case R.id.filter13_2:
                                notch50or60 = 60;
                                notch_MA = 1;
                                plot_title_2 = "-25 Hz";
                                plot_title_50_60 = " ~ 60 Hz";
                                break;

                            // The notch items switch the mains stage back from the moving average
                            // but leave the low-pass part of the title as it is.
                            case R.id.filter14_2:
                                notch50or60 = 50;
                                notch_MA = 0;
                                plot_title_50_60 = " ~ 50 Hz";
                                break;

                            case R.id.filter15_2:
                                notch50or60 = 60;
                                notch_MA = 0;
                                plot_title_50_60 = " ~ 60 Hz";
                                break;
                            // Turns off both the mains stage and the low-pass stage; the high-pass
                            // and baseline settings are kept.
                            case R.id.filter16_2:
                                notch50or60 = 0;
                                notch_MA = 0;
                                plot_title_50_60 = "";
                                low_pass_filter_id = 0;
                                plot_title_2 = "-150 Hz";
                                break;

                            default:
                                high_pass_filter_id = 0;
                                low_pass_filter_id = 0;
                                wandering_id = 0;
                                notch50or60 = 0;
                                plot_title_1 = "No digital filter / ECG - band: 0.1";
                                plot_title_2 = "-150 Hz";
                                plot_title_3 = "";
                                plot_title_50_60 = "";
                                notch_MA = 0;
                                break;
                        }


                        // Copies the chosen table into the active arrays. Id 0 falls to the
                        // default branch and loads the 150 table, but filtering_function skips the
                        // low-pass stage for id 0, so those values go unused.
                        switch(low_pass_filter_id){
                            case 25:
                                filter_lB1[0]=B1_low25[0];	filter_lB1[1]=B1_low25[1];	filter_lB1[2]=B1_low25[2];
                                filter_lA1[0]=A1_low25[0];	filter_lA1[1]=A1_low25[1];	filter_lA1[2]=A1_low25[2];
                                filter_lB2[0]=B2_low25[0];	filter_lB2[1]=B2_low25[1];	filter_lB2[2]=B2_low25[2];
                                filter_lA2[0]=A2_low25[0];	filter_lA2[1]=A2_low25[1];	filter_lA2[2]=A2_low25[2];
                                G1_low=G1_low25;				G2_low=G2_low25;
                                break;
                            case 35:
                                filter_lB1[0]=B1_low35[0];	filter_lB1[1]=B1_low35[1];	filter_lB1[2]=B1_low35[2];
                                filter_lA1[0]=A1_low35[0];	filter_lA1[1]=A1_low35[1];	filter_lA1[2]=A1_low35[2];
                                filter_lB2[0]=B2_low35[0];	filter_lB2[1]=B2_low35[1];	filter_lB2[2]=B2_low35[2];
                                filter_lA2[0]=A2_low35[0];	filter_lA2[1]=A2_low35[1];	filter_lA2[2]=A2_low35[2];
                                G1_low=G1_low35;				G2_low=G2_low35;
                                break;
                            case 40:
                                filter_lB1[0]=B1_low40[0];	filter_lB1[1]=B1_low40[1];	filter_lB1[2]=B1_low40[2];
                                filter_lA1[0]=A1_low40[0];	filter_lA1[1]=A1_low40[1];	filter_lA1[2]=A1_low40[2];
                                filter_lB2[0]=B2_low40[0];	filter_lB2[1]=B2_low40[1];	filter_lB2[2]=B2_low40[2];
                                filter_lA2[0]=A2_low40[0];	filter_lA2[1]=A2_low40[1];	filter_lA2[2]=A2_low40[2];
                                G1_low=G1_low40;				G2_low=G2_low40;
                                break;
                            case 100:
                                filter_lB1[0]=B1_low100[0];	filter_lB1[1]=B1_low100[1];	filter_lB1[2]=B1_low100[2];
                                filter_lA1[0]=A1_low100[0];	filter_lA1[1]=A1_low100[1];	filter_lA1[2]=A1_low100[2];
                                filter_lB2[0]=B2_low100[0];	filter_lB2[1]=B2_low100[1];	filter_lB2[2]=B2_low100[2];
                                filter_lA2[0]=A2_low100[0];	filter_lA2[1]=A2_low100[1];	filter_lA2[2]=A2_low100[2];
                                G1_low=G1_low100;				G2_low=G2_low100;
                                break;
                            case 150:
                                filter_lB1[0]=B1_low150[0];	filter_lB1[1]=B1_low150[1];	filter_lB1[2]=B1_low150[2];
                                filter_lA1[0]=A1_low150[0];	filter_lA1[1]=A1_low150[1];	filter_lA1[2]=A1_low150[2];
                                filter_lB2[0]=B2_low150[0];	filter_lB2[1]=B2_low150[1];	filter_lB2[2]=B2_low150[2];
                                filter_lA2[0]=A2_low150[0];	filter_lA2[1]=A2_low150[1];	filter_lA2[2]=A2_low150[2];
                                G1_low=G1_low150;				G2_low=G2_low150;
                                break;
                            default:
                                filter_lB1[0]=B1_low150[0];	filter_lB1[1]=B1_low150[1];	filter_lB1[2]=B1_low150[2];
                                filter_lA1[0]=A1_low150[0];	filter_lA1[1]=A1_low150[1];	filter_lA1[2]=A1_low150[2];
                                filter_lB2[0]=B2_low150[0];	filter_lB2[1]=B2_low150[1];	filter_lB2[2]=B2_low150[2];
                                filter_lA2[0]=A2_low150[0];	filter_lA2[1]=A2_low150[1];	filter_lA2[2]=A2_low150[2];
                                G1_low=G1_low150;				G2_low=G2_low150;
                                break;
                        }
                        // Likewise, id 0 loads the 1100 table, which goes unused because the
                        // high-pass stage is skipped for id 0.
                        switch(high_pass_filter_id){
                            case 1010:
                                filter_hB1[0]=B1_high1010[0];	filter_hB1[1]=B1_high1010[1];	filter_hB1[2]=B1_high1010[2];
                                filter_hA1[0]=A1_high1010[0];	filter_hA1[1]=A1_high1010[1];	filter_hA1[2]=A1_high1010[2];
                                filter_hB2[0]=B2_high1010[0];	filter_hB2[1]=B2_high1010[1];	filter_hB2[2]=B2_high1010[2];
                                filter_hA2[0]=A2_high1010[0];	filter_hA2[1]=A2_high1010[1];	filter_hA2[2]=A2_high1010[2];
                                G1_high=G1_high1010;			G2_high=G2_high1010;
                                break;
                            case 1015:
                                filter_hB1[0]=B1_high1015[0];	filter_hB1[1]=B1_high1015[1];	filter_hB1[2]=B1_high1015[2];
                                filter_hA1[0]=A1_high1015[0];	filter_hA1[1]=A1_high1015[1];	filter_hA1[2]=A1_high1015[2];
                                filter_hB2[0]=B2_high1015[0];	filter_hB2[1]=B2_high1015[1];	filter_hB2[2]=B2_high1015[2];
                                filter_hA2[0]=A2_high1015[0];	filter_hA2[1]=A2_high1015[1];	filter_hA2[2]=A2_high1015[2];
                                G1_high=G1_high1015;			G2_high=G2_high1015;
                                break;
                            case 1025:
                                filter_hB1[0]=B1_high1025[0];	filter_hB1[1]=B1_high1025[1];	filter_hB1[2]=B1_high1025[2];
                                filter_hA1[0]=A1_high1025[0];	filter_hA1[1]=A1_high1025[1];	filter_hA1[2]=A1_high1025[2];
                                filter_hB2[0]=B2_high1025[0];	filter_hB2[1]=B2_high1025[1];	filter_hB2[2]=B2_high1025[2];
                                filter_hA2[0]=A2_high1025[0];	filter_hA2[1]=A2_high1025[1];	filter_hA2[2]=A2_high1025[2];
                                G1_high=G1_high1025;			G2_high=G2_high1025;
                                break;
                            case 1050:
                                filter_hB1[0]=B1_high1050[0];	filter_hB1[1]=B1_high1050[1];	filter_hB1[2]=B1_high1050[2];
                                filter_hA1[0]=A1_high1050[0];	filter_hA1[1]=A1_high1050[1];	filter_hA1[2]=A1_high1050[2];
                                filter_hB2[0]=B2_high1050[0];	filter_hB2[1]=B2_high1050[1];	filter_hB2[2]=B2_high1050[2];
                                filter_hA2[0]=A2_high1050[0];	filter_hA2[1]=A2_high1050[1];	filter_hA2[2]=A2_high1050[2];
                                G1_high=G1_high1050;			G2_high=G2_high1050;
                                break;
                            case 1100:
                                filter_hB1[0]=B1_high1100[0];	filter_hB1[1]=B1_high1100[1];	filter_hB1[2]=B1_high1100[2];
                                filter_hA1[0]=A1_high1100[0];	filter_hA1[1]=A1_high1100[1];	filter_hA1[2]=A1_high1100[2];
                                filter_hB2[0]=B2_high1100[0];	filter_hB2[1]=B2_high1100[1];	filter_hB2[2]=B2_high1100[2];
                                filter_hA2[0]=A2_high1100[0];	filter_hA2[1]=A2_high1100[1];	filter_hA2[2]=A2_high1100[2];
                                G1_high=G1_high1100;			G2_high=G2_high1100;
                                break;
                            default:
                                filter_hB1[0]=B1_high1100[0];	filter_hB1[1]=B1_high1100[1];	filter_hB1[2]=B1_high1100[2];
                                filter_hA1[0]=A1_high1100[0];	filter_hA1[1]=A1_high1100[1];	filter_hA1[2]=A1_high1100[2];
                                filter_hB2[0]=B2_high1100[0];	filter_hB2[1]=B2_high1100[1];	filter_hB2[2]=B2_high1100[2];
                                filter_hA2[0]=A2_high1100[0];	filter_hA2[1]=A2_high1100[1];	filter_hA2[2]=A2_high1100[2];
                                G1_high=G1_high1100;			G2_high=G2_high1100;
                                break;
                        }

                        // The series is cleared before filtering_function because that method
                        // appends to it. The dataset is then rebuilt with trace and markers in the
                        // order the renderers expect, and the markers are dropped because their y
                        // values belong to the old trace.
                        xSeries.clear();
                        filtering_function();
                        dataset.clear();
                        mRenderer.setChartTitle(plot_title_0 + plot_title_1 + plot_title_2 + plot_title_3 + plot_title_50_60);
                        dataset.addSeries(0, xSeries);

                        point_12.clear();
                        edit_1.setText("");
                        done_1 = 0;
                        done_2 = 0;
                        dataset.addSeries(1, point_12);
                        mChart.repaint();

                        return true;
                    }
                });
                popup.show();
            }
        });

        // The sample count is estimated as one value per 19 bytes of file: 190,000 bytes gives
        // 10,000 samples, about 16.7 s at Fs = 600. A warning is shown above 18000 samples, which
        // is 30 s.
        long length_file = recording_file.length();
        int length_s =(int) (length_file / 19);
        if(length_s>18000){
            Toast.makeText(getApplication(), "File dimension high! The App may slow down!",  Toast.LENGTH_LONG).show();
        }
        vector = new double[length_s];

        try {
            // readFromFile returns exactly length_s entries; reading stops when they are full, and
            // any lines the file lacks leave zeros.
            vector = readFromFile(length_s,file_name);
            vector_low_high_pass_filtered = new double[vector.length];

            // At most one baseline point per 40 samples can be stored. The division is between
            // ints, so 12,000 samples give a capacity of 300, and Math.round leaves it unchanged.
            int factor = 40;
            n_PQ = Math.round(vector.length/factor);
            PQ = new double[n_PQ];
            PQ_x = new int[n_PQ];
            PQ_interp = new double[vector.length];

            // Subtracting the mean centres the trace on 0 before filtering; with an empty array
            // the mean is NaN, but both loops run zero times.
            double sum_vector=0;
            double mean_vector;
            for (int i=0;i<vector.length;i++){
                sum_vector = sum_vector + vector[i];
            }
            mean_vector = sum_vector/vector.length;
            for (int i=0;i<vector.length;i++){
                vector[i] = vector[i]-mean_vector;
            }

            // The trace is drawn as a blue line, and the markers as filled red circles at twice
            // the line width.
            XYSeriesRenderer Xrenderer = new XYSeriesRenderer();
            Xrenderer.setColor(Color.BLUE);
            Xrenderer.setDisplayChartValues(false);
            Xrenderer.setLineWidth(size_LineWidth);

            XYSeriesRenderer point_renderer = new XYSeriesRenderer();
            point_renderer.setColor(Color.RED);
            point_renderer.setPointStyle(PointStyle.CIRCLE);
            point_renderer.setFillPoints(true);
            point_renderer.setLineWidth(size_LineWidth*2);

            mRenderer.setMarginsColor(Color.WHITE);

            mRenderer.setXLabelsColor(Color.BLACK);
            mRenderer.setYLabelsColor(0, Color.BLACK);
            mRenderer.setLabelsColor(Color.BLACK);
            mRenderer.setChartTitle(plot_title_0 + plot_title_1 + plot_title_2 + plot_title_3 + plot_title_50_60);
            mRenderer.setXTitle("time [s] ");
            mRenderer.setYTitle("mV");
            mRenderer.setZoomButtonsVisible(true);
            // Automatic axis labels are off; plot_grid_function supplies text labels once the view
            // is narrower than 5 s.
            mRenderer.setXLabels(0);
            mRenderer.setYLabels(0);
            mRenderer.setPanEnabled(true);
            mRenderer.setZoomEnabled(true, true);
            mRenderer.setClickEnabled(false);
            mRenderer.addSeriesRenderer(0, Xrenderer);
            mRenderer.addSeriesRenderer(1, point_renderer);
            mRenderer.setShowLegend(false);
            mRenderer.setGridColor(Color.BLACK );
            mRenderer.setYLabelsAngle(270);
            mRenderer.setLabelsTextSize(size_LabelsTextSize);
            mRenderer.setAxisTitleTextSize(size_AxisTitleTextSize);
            mRenderer.setChartTitleTextSize(size_ChartTitleTextSize);

            // Loads the 40 and 1010 tables as defaults. high_pass_filter_id starts at 0, so this
            // first run skips the high-pass stage and only the low-pass values take effect until a
            // menu pick.
            filter_lB1[0]=B1_low40[0];	filter_lB1[1]=B1_low40[1];	filter_lB1[2]=B1_low40[2];
            filter_lA1[0]=A1_low40[0];	filter_lA1[1]=A1_low40[1];	filter_lA1[2]=A1_low40[2];
            filter_lB2[0]=B2_low40[0];	filter_lB2[1]=B2_low40[1];	filter_lB2[2]=B2_low40[2];
            filter_lA2[0]=A2_low40[0];	filter_lA2[1]=A2_low40[1];	filter_lA2[2]=A2_low40[2];
            G1_low=G1_low40;            	G2_low=G2_low40;
            filter_hB1[0]=B1_high1010[0];	filter_hB1[1]=B1_high1010[1];	filter_hB1[2]=B1_high1010[2];
            filter_hA1[0]=A1_high1010[0];	filter_hA1[1]=A1_high1010[1];	filter_hA1[2]=A1_high1010[2];
            filter_hB2[0]=B2_high1010[0];	filter_hB2[1]=B2_high1010[1];	filter_hB2[2]=B2_high1010[2];
            filter_hA2[0]=A2_high1010[0];	filter_hA2[1]=A2_high1010[1];	filter_hA2[2]=A2_high1010[2];
            G1_high=G1_high1010;			G2_high=G2_high1010;

            // Must follow the allocation of vector_low_high_pass_filtered and PQ_interp, which it
            // writes, and precede chart creation, so the first frame shows filtered data.
            filtering_function();

            dataset.addSeries(0, xSeries);
            dataset.addSeries(1, point_12);

            // The chart view is added to the layout once; every later update only changes the
            // dataset or renderer and repaints.
            mChart = ChartFactory.getLineChartView(getBaseContext(), dataset, mRenderer);
            layout_graph.addView(mChart);

            // The first 8 s are shown. The y half-range is 0.2 * 20 / (width/height) / 2: portrait
            // 1080 x 2340 gives ±4.33, and landscape 2340 x 1080 gives ±0.92.
            mRenderer.setXAxisMin(1);
            mRenderer.setXAxisMax(Fs * 8);
            double scale_Ymm = 20/(width/height);
            double y_half_range = scale_Ymm/2;
            mRenderer.setYAxisMin(-y_half_range*0.2);
            mRenderer.setYAxisMax(y_half_range*0.2);

            // Every pan or zoom re-fits the axes and rebuilds the grid labels; a zoom reset does
            // nothing extra.
            mChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    plot_grid_function();
                }
            });
            mChart.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    plot_grid_function();
                }
                public void zoomReset() {
                }
            }, true, true);
        }catch (Exception e) {}

    }

    /**
     * Reads the recording as one decimal number per line into an array of length_signal entries.
     * Any exception, such as a missing file, a line Double.parseDouble rejects, or more lines than
     * entries, ends reading and returns the array as filled so far, with the remaining entries at
     * 0.
     */
    private double[] readFromFile(int length_signal, String name) {
        double[] ret = new double[length_signal];

        try {
            int indice=0;
            // Same folder that onCreate used to measure the file length.
            File sdCard = getExternalFilesDir(null);
            File dir = new File (sdCard.getAbsolutePath() +"/"+files_folder);
            File f = new File(dir, name);
            // The stream is closed however reading ends.
            try (InputStream inputStream = new FileInputStream(f)) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    ret[indice] = Double.parseDouble(receiveString);
                    indice++;
                }
            }

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Re-fits the visible range so that a 0.2 s by 0.5 mV box has equal width and height on
     * screen, then, for spans under 5 s, adds text labels that draw a time and voltage grid.
     */
    void plot_grid_function(){

        double starty = mRenderer.getYAxisMin();
        double stopy = mRenderer.getYAxisMax();
        double startx = mRenderer.getXAxisMin();
        double stopx = mRenderer.getXAxisMax();


        // Pixel size of the chart's container; ratio is width over height and turns a box count on
        // one axis into a span on the other.
        double width_tot = layout_graph.getWidth();
        double height_tot = layout_graph.getHeight();
        double ratio = width_tot/height_tot;
        double delta_y;
        double delta_x;

        // The axis being adjusted keeps its centre; only its span changes.
        double centreY = (stopy-starty)/2+starty;
        double centreX = (stopx-startx)/2+startx;

        // Picks which axis to change by comparing 2.5 times the y span with the x span in seconds.
        // If the former is smaller, the y span is recomputed; otherwise the x span is.
        if(((stopy - starty)*0.5/0.2) < ((stopx-startx)/(Fs))){
            // The new y span is the number of 0.2 s boxes across, times 0.5, divided by ratio. For
            // example, x 1..4801 (8 s, 40 boxes) with y -1..1 on a 2:1 chart gives 5 < 8, so the y
            // span becomes 40 / 2 * 0.5 = 10, which is ±5 around the centre.
            delta_y = (stopx-startx)/(Fs*0.2);
            delta_y = delta_y/ratio;
            delta_y = delta_y*0.5;
            mRenderer.setYAxisMin(centreY-(delta_y/2));
            mRenderer.setYAxisMax(centreY+delta_y/2);
        }else{
            // The new x span in samples is the number of 0.5 boxes up, times ratio, times 0.2 *
            // Fs. For example, dy = 4 and dx = 1200 on a 2:1 chart gives 10 > 2, so the x span
            // becomes 8 * 2 * 120 = 1920 samples around the centre.
            delta_x = (stopy - starty)/0.5;
            delta_x = delta_x/(1/ratio);
            delta_x = delta_x*0.2*Fs;
            mRenderer.setXAxisMin(centreX-delta_x/2);
            mRenderer.setXAxisMax(centreX+delta_x/2);
        }

        // Old labels are removed first. The label loops below use startx, stopx, starty and stopy
        // as read on entry, not the range just set.
        mRenderer.clearXTextLabels();
        mRenderer.clearYTextLabels();

        // Views of 5 s (3000 samples) or wider are left with no labels after the clear above.
        if (stopx - startx < Fs * 5) {  // custom grid with 200 ms steps

            // Major x lines fall every 0.2 s (120 samples), starting at startx rather than at a
            // round time. Each is drawn as three labels 0.9, 1.8 and 2.7 samples to its right, and
            // only the first carries the time in seconds; because the custom text grid draws a
            // line at each label, a major line looks bolder than the 40 ms (24-sample) minor
            // lines.
            double stepx = Fs * 0.2;
            for (double i = startx; i <= stopx; i += stepx) {
                mRenderer.addXTextLabel(i + Fs * 0.0015, String.format("%.2f", i / Fs));
            }
            for (double i = startx; i <= stopx; i += stepx) {
                mRenderer.addXTextLabel(i + Fs * 0.0030, "");
            }
            for (double i = startx; i <= stopx; i += stepx) {
                mRenderer.addXTextLabel(i + Fs * 0.0045, "");
            }

            stepx = Fs * 0.04;
            for (double i = startx; i <= stopx; i += stepx) {
                mRenderer.addXTextLabel(i, "");
            }

            // The y labels start at 0 and step outward both ways, so 0 mV is always a grid line:
            // majors every 0.5, each with three offset labels for weight, and minors every 0.1.
            double stepy = 0.5;
            for (double i = 0; i <= stopy; i += stepy) {
                mRenderer.addYTextLabel(i + 0.003, String.format("%.1f", i));
            }
            for (double i = 0; i <= stopy; i += stepy) {
                mRenderer.addYTextLabel(i + 0.006, "");
            }
            for (double i = 0; i <= stopy; i += stepy) {
                mRenderer.addYTextLabel(i + 0.009, "");
            }

            stepy = 0.1;
            for (double i = 0; i <= stopy; i += stepy) {
                mRenderer.addYTextLabel(i, "");
            }

            stepy = 0.5;
            // Same pattern below 0, stepping down toward starty.
            for (double i = 0; i >= starty; i -= stepy) {
                mRenderer.addYTextLabel(i + 0.003, String.format("%.1f", i));
            }
            for (double i = 0; i >= starty; i -= stepy) {
                mRenderer.addYTextLabel(i + 0.006, "");
            }
            for (double i = 0; i >= starty; i -= stepy) {
                mRenderer.addYTextLabel(i + 0.009, "");
            }

            stepy = 0.1;
            for (double i = 0; i > starty; i -= stepy) {
                mRenderer.addYTextLabel(i, "");
            }
            // Makes the renderer draw grid lines at the text labels added above.
            mRenderer.setShowCustomTextGrid(true);
        }
    }

    /**
     * Recomputes vector_low_high_pass_filtered, PQ_interp and the plotted series from vector using
     * the current settings. Callers must clear xSeries first because samples are appended. The
     * stages run in order: mains, low-pass, high-pass, then baseline.
     */
    void filtering_function(){

        // Starting the notch, moving-average, low- and high-pass delay lines at zero keeps the
        // previous run's final state out of the first samples.
        Arrays.fill(buffer0_50, 0);
        Arrays.fill(buffer0_60, 0);
        // The outputs are reset too, since each section feeds its last output back in.
        for(int i=0;i<3;i++) {
            buffer_num_filter_50[i] = 0;	buffer_den_filter_50[i] = 0;	buffer2_num_filter_50[i] = 0;	buffer2_den_filter_50[i] = 0;
            buffer_num_filter_60[i] = 0;	buffer_den_filter_60[i] = 0;	buffer2_num_filter_60[i] = 0;	buffer2_den_filter_60[i] = 0;
            buffer_num_filter_100[i] = 0;	buffer_den_filter_100[i] = 0;	buffer2_num_filter_100[i] = 0;	buffer2_den_filter_100[i] = 0;
            buffer_num_filter_120[i] = 0;	buffer_den_filter_120[i] = 0;	buffer2_num_filter_120[i] = 0;	buffer2_den_filter_120[i] = 0;
            buffer_fhB1[i] = 0;
            buffer_flB1[i] = 0;
            buffer_fhA1[i] = 0;
            buffer_flA1[i] = 0;
            buffer_fhB2[i] = 0;
            buffer_flB2[i] = 0;
            buffer_fhA2[i] = 0;
            buffer_flA2[i] = 0;
            output_low1 = 0;
            output_low2 = 0;
            output_high1 = 0;
            output_high2 = 0;
            output1_50_60 = 0;	output2_50_60 = 0;	output3_50_60 = 0;	output4_50_60 = 0;
        }

        for(int i=0;i<vector.length;i++) {

            // Mains stage: a moving average when notch_MA is 1, otherwise four cascaded sections;
            // with no mains setting the sample passes through unchanged.
            if(notch50or60==50) {
                if (notch_MA==1) {
                    // Shifts the window and averages all of it. Right after the reset, the zeros
                    // still in the window pull the first 11 outputs toward 0.
                    for (int z = buffer0_50.length-1; z > 0; z--) {
                        buffer0_50[z] = buffer0_50[z - 1];
                    }
                    buffer0_50[0] = vector[i];
                    double summ_0 = 0;
                    for (int z = 0; z < buffer0_50.length; z++) {
                        summ_0 = summ_0 + buffer0_50[z];
                    }

                    output4_50_60 = summ_0/buffer0_50.length;

                }else {

                    // Second-order section y[n] = G(b0 x[n] + b1 x[n-1] + b2 x[n-2]) - a1 y[n-1] -
                    // a2 y[n-2]. After the shift, index 2 of the den buffer holds y[n-2], and
                    // index 1 is then set to the previous output y[n-1].
                    for (int z = buffer_num_filter_50.length-1; z > 0; z--) {
                        buffer_num_filter_50[z] = buffer_num_filter_50[z - 1];
                    }
                    buffer_num_filter_50[0] = vector[i];
                    for (int z = buffer_den_filter_50.length-1; z > 0; z--) {
                        buffer_den_filter_50[z] = buffer_den_filter_50[z - 1];
                    }
                    buffer_den_filter_50[1] = output1_50_60;

                    output1_50_60 = ((buffer_num_filter_50[0] * num_filter_50[0] + buffer_num_filter_50[1] * num_filter_50[1] + buffer_num_filter_50[2] * num_filter_50[2]) * G_filter_50 - buffer_den_filter_50[1] * den_filter_50[1] - buffer_den_filter_50[2] * den_filter_50[2]);

                    // The same section again, run on the first one's output with its own buffers.
                    for (int z = buffer2_num_filter_50.length - 1; z > 0; z--) {
                        buffer2_num_filter_50[z] = buffer2_num_filter_50[z - 1];
                    }
                    buffer2_num_filter_50[0] = output1_50_60;
                    for (int z = buffer2_den_filter_50.length - 1; z > 0; z--) {
                        buffer2_den_filter_50[z] = buffer2_den_filter_50[z - 1];
                    }
                    buffer2_den_filter_50[1] = output2_50_60;

                    output2_50_60 = ((buffer2_num_filter_50[0] * num_filter_50[0] + buffer2_num_filter_50[1] * num_filter_50[1] + buffer2_num_filter_50[2] * num_filter_50[2]) * G_filter_50 - buffer2_den_filter_50[1] * den_filter_50[1] - buffer2_den_filter_50[2] * den_filter_50[2]);

                    // second stage at 100 Hz

                    for (int z = buffer_num_filter_100.length - 1; z > 0; z--) {
                        buffer_num_filter_100[z] = buffer_num_filter_100[z - 1];
                    }
                    // These sections are also applied twice and take the output of the _50 pair;
                    // their final output is what the low-pass stage reads.
                    buffer_num_filter_100[0] = output2_50_60;
                    for (int z = buffer_den_filter_100.length - 1; z > 0; z--) {
                        buffer_den_filter_100[z] = buffer_den_filter_100[z - 1];
                    }
                    buffer_den_filter_100[1] = output3_50_60;

                    output3_50_60 = ((buffer_num_filter_100[0] * num_filter_100[0] + buffer_num_filter_100[1] * num_filter_100[1] + buffer_num_filter_100[2] * num_filter_100[2]) * G_filter_100 - buffer_den_filter_100[1] * den_filter_100[1] - buffer_den_filter_100[2] * den_filter_100[2]);

                    for (int z = buffer2_num_filter_100.length - 1; z > 0; z--) {
                        buffer2_num_filter_100[z] = buffer2_num_filter_100[z - 1];
                    }
                    buffer2_num_filter_100[0] = output3_50_60;
                    for (int z = buffer2_den_filter_100.length - 1; z > 0; z--) {
                        buffer2_den_filter_100[z] = buffer2_den_filter_100[z - 1];
                    }
                    buffer2_den_filter_100[1] = output4_50_60;

                    output4_50_60 = ((buffer2_num_filter_100[0] * num_filter_100[0] + buffer2_num_filter_100[1] * num_filter_100[1] + buffer2_num_filter_100[2] * num_filter_100[2]) * G_filter_100 - buffer2_den_filter_100[1] * den_filter_100[1] - buffer2_den_filter_100[2] * den_filter_100[2]);
                }
            }else if(notch50or60==60) {
                // Same structure as the 50 Hz path, using the 10-sample window or the _60 and _120
                // sections.
                if (notch_MA==1) {
                    for (int z = buffer0_60.length-1; z > 0; z--) {
                        buffer0_60[z] = buffer0_60[z - 1];
                    }
                    buffer0_60[0] = vector[i];
                    double summ_0 = 0;
                    for (int z = 0; z < buffer0_60.length; z++) {
                        summ_0 = summ_0 + buffer0_60[z];
                    }

                    output4_50_60 = summ_0/buffer0_60.length;

                }else {
                    for (int z = buffer_num_filter_60.length - 1; z > 0; z--) {
                        buffer_num_filter_60[z] = buffer_num_filter_60[z - 1];
                    }
                    buffer_num_filter_60[0] = vector[i];
                    for (int z = buffer_den_filter_60.length - 1; z > 0; z--) {
                        buffer_den_filter_60[z] = buffer_den_filter_60[z - 1];
                    }
                    buffer_den_filter_60[1] = output1_50_60;

                    output1_50_60 = ((buffer_num_filter_60[0] * num_filter_60[0] + buffer_num_filter_60[1] * num_filter_60[1] + buffer_num_filter_60[2] * num_filter_60[2]) * G_filter_60 - buffer_den_filter_60[1] * den_filter_60[1] - buffer_den_filter_60[2] * den_filter_60[2]);

                    for (int z = buffer2_num_filter_60.length - 1; z > 0; z--) {
                        buffer2_num_filter_60[z] = buffer2_num_filter_60[z - 1];
                    }
                    buffer2_num_filter_60[0] = output1_50_60;
                    for (int z = buffer2_den_filter_60.length - 1; z > 0; z--) {
                        buffer2_den_filter_60[z] = buffer2_den_filter_60[z - 1];
                    }
                    buffer2_den_filter_60[1] = output2_50_60;

                    output2_50_60 = ((buffer2_num_filter_60[0] * num_filter_60[0] + buffer2_num_filter_60[1] * num_filter_60[1] + buffer2_num_filter_60[2] * num_filter_60[2]) * G_filter_60 - buffer2_den_filter_60[1] * den_filter_60[1] - buffer2_den_filter_60[2] * den_filter_60[2]);

                    // second stage at 120 Hz

                    for (int z = buffer_num_filter_120.length - 1; z > 0; z--) {
                        buffer_num_filter_120[z] = buffer_num_filter_120[z - 1];
                    }
                    buffer_num_filter_120[0] = output2_50_60;
                    for (int z = buffer_den_filter_120.length - 1; z > 0; z--) {
                        buffer_den_filter_120[z] = buffer_den_filter_120[z - 1];
                    }
                    buffer_den_filter_120[1] = output3_50_60;

                    output3_50_60 = ((buffer_num_filter_120[0] * num_filter_120[0] + buffer_num_filter_120[1] * num_filter_120[1] + buffer_num_filter_120[2] * num_filter_120[2]) * G_filter_120 - buffer_den_filter_120[1] * den_filter_120[1] - buffer_den_filter_120[2] * den_filter_120[2]);

                    for (int z = buffer2_num_filter_120.length - 1; z > 0; z--) {
                        buffer2_num_filter_120[z] = buffer2_num_filter_120[z - 1];
                    }
                    buffer2_num_filter_120[0] = output3_50_60;
                    for (int z = buffer2_den_filter_120.length - 1; z > 0; z--) {
                        buffer2_den_filter_120[z] = buffer2_den_filter_120[z - 1];
                    }
                    buffer2_den_filter_120[1] = output4_50_60;

                    output4_50_60 = ((buffer2_num_filter_120[0] * num_filter_120[0] + buffer2_num_filter_120[1] * num_filter_120[1] + buffer2_num_filter_120[2] * num_filter_120[2]) * G_filter_120 - buffer2_den_filter_120[1] * den_filter_120[1] - buffer2_den_filter_120[2] * den_filter_120[2]);
                }
            }else{
                output4_50_60 = vector[i];
            }

            // Low-pass: two sections in cascade using the active arrays, with G multiplying only
            // the numerator sum; id 0 passes the mains output straight through.
            if (low_pass_filter_id!=0) {
                for (int z = buffer_flB1.length - 1; z > 0; z--) {
                    buffer_flB1[z] = buffer_flB1[z - 1];
                }
                buffer_flB1[0] = output4_50_60;
                for (int z = buffer_flA1.length - 1; z > 0; z--) {
                    buffer_flA1[z] = buffer_flA1[z - 1];
                }
                buffer_flA1[1] = output_low1;
                output_low1 = G1_low * (buffer_flB1[0] * filter_lB1[0] + buffer_flB1[1] * filter_lB1[1] + buffer_flB1[2] * filter_lB1[2]) - buffer_flA1[1] * filter_lA1[1] - buffer_flA1[2] * filter_lA1[2];

                for (int z = buffer_flB2.length - 1; z > 0; z--) {
                    buffer_flB2[z] = buffer_flB2[z - 1];
                }
                buffer_flB2[0] = output_low1;
                for (int z = buffer_flA2.length - 1; z > 0; z--) {
                    buffer_flA2[z] = buffer_flA2[z - 1];
                }
                buffer_flA2[1] = output_low2;
                output_low2 = G2_low * (buffer_flB2[0] * filter_lB2[0] + buffer_flB2[1] * filter_lB2[1] + buffer_flB2[2] * filter_lB2[2]) - buffer_flA2[1] * filter_lA2[1] - buffer_flA2[2] * filter_lA2[2];
            }else{
                output_low2 = output4_50_60;
            }

            // High-pass: the same form, applied to the low-pass output.
            if (high_pass_filter_id !=0) {
                for (int z = buffer_fhB1.length - 1; z > 0; z--) {
                    buffer_fhB1[z] = buffer_fhB1[z - 1];
                }
                buffer_fhB1[0] = output_low2;
                for (int z = buffer_fhA1.length - 1; z > 0; z--) {
                    buffer_fhA1[z] = buffer_fhA1[z - 1];
                }
                buffer_fhA1[1] = output_high1;
                output_high1 = G1_high * (buffer_fhB1[0] * filter_hB1[0] + buffer_fhB1[1] * filter_hB1[1] + buffer_fhB1[2] * filter_hB1[2]) - buffer_fhA1[1] * filter_hA1[1] - buffer_fhA1[2] * filter_hA1[2];

                for (int z = buffer_fhB2.length - 1; z > 0; z--) {
                    buffer_fhB2[z] = buffer_fhB2[z - 1];
                }
                buffer_fhB2[0] = output_high1;
                for (int z = buffer_fhA2.length - 1; z > 0; z--) {
                    buffer_fhA2[z] = buffer_fhA2[z - 1];
                }
                buffer_fhA2[1] = output_high2;
                output_high2 = G2_high * (buffer_fhB2[0] * filter_hB2[0] + buffer_fhB2[1] * filter_hB2[1] + buffer_fhB2[2] * filter_hB2[2]) - buffer_fhA2[1] * filter_hA2[1] - buffer_fhA2[2] * filter_hA2[2];
            }else{
                output_high2 = output_low2;
            }

            // Stores the chain's final value for this sample, whichever stages were bypassed.
            vector_low_high_pass_filtered[i] = output_high2;
        }

        // Baseline estimation runs only when enabled; ind_PQ restarts at 0, so points from an
        // earlier run are overwritten.
        ind_PQ=0;
        if (wandering_id!=0) {
            for (int i = 0; i < vector_low_high_pass_filtered.length; i++) {
                for (int z = buffer_der1.length - 1; z > 0; z--) {
                    buffer_der1[z] = buffer_der1[z - 1];
                }
                buffer_der1[0] = vector_low_high_pass_filtered[i];
                // One pass of the difference kernel on the filtered signal; the block below
                // applies it again to this result, giving a second difference.
                output_der1 = buffer_der1[0] * der[0] + buffer_der1[1] * der[1] + buffer_der1[2] * der[2] + buffer_der1[3] * der[3] + buffer_der1[4] * der[4];

                for (int z = buffer_der2.length - 1; z > 0; z--) {
                    buffer_der2[z] = buffer_der2[z - 1];
                }
                buffer_der2[0] = output_der1;
                output_der2 = buffer_der2[0] * der[0] + buffer_der2[1] * der[1] + buffer_der2[2] * der[2] + buffer_der2[3] * der[3] + buffer_der2[4] * der[4];

                // Shifts from the end so each value moves one slot older before the newest is
                // stored at index 0.
                for (int z = 0; z < buffer_wandering.length-1; z++) {
                    buffer_wandering[buffer_wandering.length -1 - z] = buffer_wandering[buffer_wandering.length-2 - z];
                }
                buffer_wandering[0] = output_der2;

                // Detection waits until the 200-slot window has filled, stops 200 samples before
                // the end, and stops once n_PQ points are stored, which keeps writes to PQ and
                // PQ_x in bounds.
                if (i > 200 && i < vector_low_high_pass_filtered.length-200 && ind_PQ < n_PQ) {
                    summ = 0;
                    // The threshold is about four times the mean magnitude in the window;
                    // magnitudes averaging 5 give a threshold near 20.
                    for (int z = 0; z < buffer_wandering.length-1; z++) {
                        summ = summ+Math.abs(buffer_wandering[z]);
                    }
                    threshold = summ*2*2/200;
                    // a strong local minimum of the second derivative marks a beat; the lowest sample before it is taken as a baseline point
                    if (-buffer_wandering[100]>threshold && buffer_wandering[100]<(buffer_wandering[90]) && buffer_wandering[100]<(buffer_wandering[91]) && buffer_wandering[100]<(buffer_wandering[92]) && buffer_wandering[100]<(buffer_wandering[93])
                            && buffer_wandering[100]<(buffer_wandering[94]) && buffer_wandering[100]<(buffer_wandering[95]) && buffer_wandering[100]<(buffer_wandering[96]) && buffer_wandering[100]<(buffer_wandering[97]) && buffer_wandering[100]<(buffer_wandering[98])
                            && buffer_wandering[100]<(buffer_wandering[99]) && buffer_wandering[100]<(buffer_wandering[101]) && buffer_wandering[100]<(buffer_wandering[102]) && buffer_wandering[100]<(buffer_wandering[103]) && buffer_wandering[100]<(buffer_wandering[104])
                            && buffer_wandering[100]<(buffer_wandering[105]) && buffer_wandering[100]<(buffer_wandering[106]) && buffer_wandering[100]<(buffer_wandering[107]) && buffer_wandering[100]<(buffer_wandering[108]) && buffer_wandering[100]<(buffer_wandering[109])
                            && buffer_wandering[100]<(buffer_wandering[110])) {

                        // The candidate sits 100 samples back, matching buffer_wandering[100]. The
                        // search keeps the lowest filtered value from 11 to 45 samples before it
                        // (about 18 to 75 ms at Fs = 600), or the candidate itself if none is
                        // lower; a candidate at 1000 scans 989 down to 955. Since i > 200, the
                        // lowest index read is i - 145, which is never negative.
                        PQ[ind_PQ]=vector_low_high_pass_filtered[i-100];
                        PQ_x[ind_PQ]=i-100;

                        for (int z=10; z<45;z++){
                            if (PQ[ind_PQ]>vector_low_high_pass_filtered[i-100-z-1]){
                                PQ[ind_PQ]=vector_low_high_pass_filtered[i-100-z-1];
                                PQ_x[ind_PQ]=i-100-z-1;
                            }
                        }

                        ind_PQ++;
                    }
                }

            }

            // The baseline starts at 0 on every run, and stays 0 before the first detected point
            // and from the last one onward.
            for (int i=0;i<PQ_interp.length;i++){
                PQ_interp[i]=0;
            }

            // Linear interpolation between consecutive points, covering each gap from the earlier
            // index up to but not including the later one. For example, points (1000, 0.2) and
            // (1500, 0.7) give 0.2 + 0.5 * 250 / 500 = 0.45 at 1250.
            for (int i=1;i<ind_PQ;i++){
                int x_i=PQ_x[i-1];
                while(x_i<PQ_x[i]){
                    delta_interp_x=PQ_x[i]-PQ_x[i-1];
                    delta_interp_y=PQ[i]-PQ[i-1];
                    PQ_interp[x_i] = (delta_interp_y*(x_i-PQ_x[i-1])/delta_interp_x)+PQ[i-1];
                    x_i++;
                }
            }
        }

        // Every second sample is added, halving the points drawn; x stays the sample index, so the
        // Fs-based conversions elsewhere still hold.
        for(int i=0;i<vector_low_high_pass_filtered.length;i=i+2){
            if (wandering_id!=0) {
                xSeries.add(i, (vector_low_high_pass_filtered[i]-PQ_interp[i])*gain_x);
            }else {
                xSeries.add(i, vector_low_high_pass_filtered[i] * gain_x);
            }

        }

    }

}
