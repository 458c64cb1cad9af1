/*
 * Shows and edits four integer settings handed in as intent extras: a lead number, a gain
 * coefficient, a notch frequency and a filtered/unfiltered save flag. onCreate reads them, fills
 * the labels and wires the listeners. Three popup menus write straight into the fields and refresh
 * their labels, while the gain stays in an edit box until Save. Save validates the gain, copies
 * all four values into intent1, writes them to Settings.txt and returns result code 101. Back
 * returns the same code with intent1 carrying no extras, because extras are only added on the Save
 * path, which finishes the screen at once.
 */
package com.example.ecgsmartapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Pag1 extends Activity {

    /**
     * lead is 1, 2 or 3 once chosen from the menu; gain_coeff is only replaced by a parsed value
     * of at least 1 when Save is pressed.
     */
    public int lead, gain_coeff;
    /**
     * Holds 0 for no filter, or 50 or 60; the label and the saved token both depend on 0 being the
     * no-filter value.
     */
    public int notch50or60;
    /**
     * 1 means filtered and 0 means unfiltered, matching the two labels.
     */
    public int saveDataFiltered;
    /**
     * The single result intent shared by the Save and Back paths; extras are written into it only
     * just before a successful Save finishes.
     */
    public Intent intent1 = new Intent();
    public Button button_lead, button_notch50or60;
    public Button button_saveDataFiltered, button_save, button_help;
    public TextView  edit_files_folder, text_lead, text_files_folder, text_notch50or60, text_saveDataFiltered;
    public EditText edit_gain_coeff;
    public TextView text_gain_coeff;
    public File File_settings;//for saving settings
    private OutputStreamWriter outputStreamWriter_settings;
    private FileOutputStream fOut_settings;

    public String files_folder = "Android/data/com.example.ecgsmartapp/files/ECG_Files";
    /**
     * Set only when the external files directory resolves in onCreate; otherwise it stays empty.
     */
    public String files_folder_real = "";

    public int already_pressed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pag1);


        // Bundle.getInt returns 0 for an absent key, so a missing notch shows "No Filter" and a
        // missing flag shows "UnFiltered"; getExtras itself must not return null or the next line
        // throws.
        final Bundle extras = getIntent().getExtras();

        lead = extras.getInt("lead");
        gain_coeff = extras.getInt("gain_coeff");
        notch50or60 = extras.getInt("notch50or60");
        saveDataFiltered = extras.getInt("saveDataFiltered");


        button_lead = findViewById(R.id.Button_lead);
        text_lead = findViewById(R.id.text_view_lead);

        button_notch50or60 = findViewById(R.id.Button_notch50or60);
        text_notch50or60= findViewById(R.id.text_view_notch50or60);

        button_saveDataFiltered = findViewById(R.id.Button_saveDataFiltered);
        text_saveDataFiltered= findViewById(R.id.text_view_saveDataFiltered);

        edit_files_folder = findViewById(R.id.edit_files_folder);
        text_files_folder = findViewById(R.id.text_view_files_folder);

        edit_gain_coeff = findViewById(R.id.edit_gain_coeff);
        text_gain_coeff = findViewById(R.id.text_view_gain_coeff);

        button_save = findViewById(R.id.Button_save);
        button_help = findViewById(R.id.Button_help);


        // Only 1 to 3 have labels; any other value, including the 0 of a missing extra, leaves the
        // layout's own text in place.
        if (lead==1 ) text_lead.setText("LEAD I (LI) : Yellow on Left Arm - Red on Right Arm");
        else if (lead==2 ) text_lead.setText("LEAD II (LII) : Yellow on Left Leg - Red on Right Arm");
        else if (lead==3 ) text_lead.setText("LEAD III (LIII) : Yellow on Left Leg - Red on Left Arm");

        // For example, 50 is shown as "   50  Hz", while 0 gets the no-filter text instead of "0
        // Hz".
        if (notch50or60==0) text_notch50or60.setText("  No Filter");else text_notch50or60.setText("   "+String.valueOf(notch50or60)+"  Hz");

        if (saveDataFiltered==1) text_saveDataFiltered.setText("  Filtered");else text_saveDataFiltered.setText("  UnFiltered");

        // The relative default path is shown first so the field still has text if the absolute
        // path below cannot be resolved.
        edit_files_folder.setText(files_folder);

        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is swallowed, leaving the default text and an empty
            // files_folder_real.
            String path = (this.getExternalFilesDir(null).getAbsolutePath()+ "/ECG_Files");
            files_folder_real = path;
            edit_files_folder.setText(path);
        }catch (Exception e){}

        edit_gain_coeff.setText(String.valueOf(gain_coeff));


        button_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try  {

                    // Looks for help.pdf in the same ECG_Files folder that is displayed above.
                    File pdfFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/ECG_Files", "help.pdf");

                    // A missing file gives a short toast and nothing is launched.
                    if ( pdfFile.exists()) {
                        Uri path = Uri.fromFile(pdfFile);
                        Intent objIntent = new Intent(Intent.ACTION_VIEW);
                        objIntent.setDataAndType(path, "application/pdf");
                        objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(objIntent);
                    }
                    else
                        Toast.makeText(getApplication(),"The file not exists! ",Toast.LENGTH_SHORT).show();



                } catch (Exception e) {
                    // Any exception here, such as startActivity finding no PDF viewer, gives both
                    // toasts and points the user to the file's location.
                    Toast.makeText(getApplication(),"App can not open the file!",Toast.LENGTH_SHORT).show();
                    Toast.makeText(getApplication(),"OPEN IT MANUALLY from: /Android/data/com.example.ecgsmartapp/files/ECG_Files/help.pdf",Toast.LENGTH_LONG).show();

                }

            }
        });


        button_lead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new popup is built on every click and anchored to the lead button.
                PopupMenu popup = new PopupMenu(Pag1.this, button_lead);
                popup.getMenuInflater().inflate(R.menu.menu_leads, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Returning true marks the click as handled; an unrecognised item id falls
                        // back to lead 1 so the field and label never disagree.
                        switch (item.getItemId()) {
                            case R.id.LI:
                                lead=1;
                                text_lead.setText("LEAD I (LI) : Yellow on Left Arm - Red on Right Arm");
                                return true;
                            case R.id.LII:
                                lead=2;
                                text_lead.setText("LEAD II (LII) : Yellow on Left Leg - Red on Right Arm");
                                return true;
                            case R.id.LIII:
                                lead=3;
                                text_lead.setText("LEAD III (LIII) : Yellow on Left Leg - Red on Left Arm");
                                return true;
                            default:
                                lead=1;
                                text_lead.setText("LEAD I (LI) : Yellow on Left Arm - Red on Right Arm");
                                return true;
                        }
                    }
                });

                popup.show();

            }
        });

        button_notch50or60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(Pag1.this, button_notch50or60);
                popup.getMenuInflater().inflate(R.menu.menu_notch, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // An unrecognised item id falls back to 50 Hz, not to no filter.
                        switch (item.getItemId()) {
                            case R.id.no_notch:
                                notch50or60=0;
                                text_notch50or60.setText("  No Filter");
                                return true;
                            case R.id.notch50:
                                notch50or60=50;
                                text_notch50or60.setText("   "+String.valueOf(notch50or60)+"  Hz");
                                return true;
                            case R.id.notch60:
                                notch50or60=60;
                                text_notch50or60.setText("   "+String.valueOf(notch50or60)+"  Hz");
                                return true;
                            default:
                                notch50or60=50;
                                text_notch50or60.setText("   "+String.valueOf(notch50or60)+"  Hz");
                                return true;
                        }
                    }
                });

                popup.show();

            }
        });


        button_saveDataFiltered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(Pag1.this, button_saveDataFiltered);
                popup.getMenuInflater().inflate(R.menu.menu_savedatafiltered, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // An unrecognised item id falls back to filtered (1).
                        switch (item.getItemId()) {
                            case R.id.savefilteredNo:
                                saveDataFiltered=0;
                                text_saveDataFiltered.setText("  UnFiltered");
                                return true;
                            case R.id.savefilteredYes:
                                saveDataFiltered=1;
                                text_saveDataFiltered.setText("  Filtered");
                                return true;
                            default:
                                saveDataFiltered=1;
                                text_saveDataFiltered.setText("  Filtered");
                                return true;
                        }
                    }
                });

                popup.show();

            }
        });




        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts as a pass flag; only a value of 1 lets the settings be stored and the
                // screen closed.
                int control_gain=0;

                // Empty text, non-integer text and integers below 1 are rejected. In that case
                // control_gain stays 0 and the screen stays open with nothing saved or returned.
                if (edit_gain_coeff.getText().toString().length() > 0) {
                    try {
                        // parseInt rejects decimals such as "2.5" and values beyond the int range
                        // such as "9999999999", both landing in the catch below.
                        gain_coeff = Integer.parseInt(edit_gain_coeff.getText().toString());
                        // Zero and negatives are sent through the same catch as parse errors, so
                        // "0" and "-3" get the same toast as "abc"; gain_coeff has already been
                        // overwritten with that value at this point.
                        if (gain_coeff < 1) throw new NumberFormatException();
                        control_gain=1;
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplication()," GAIN must be an integer > 0 ",Toast.LENGTH_LONG).show();
                        control_gain=0;
                    }
                }
                else
                {
                    Toast.makeText(getApplication()," Please insert a GAIN value (an integer > 0) ",Toast.LENGTH_LONG).show();
                    control_gain=0;
                }

                if (control_gain==1){
                    intent1.putExtra("lead", lead);
                    intent1.putExtra("gain_coeff", gain_coeff);
                    intent1.putExtra("notch50or60", notch50or60);
                    intent1.putExtra("saveDataFiltered", saveDataFiltered);

                    String string_notch50or60;
                    // The no-filter case is written as "00" so the notch token is always two
                    // characters.
                    if (notch50or60==0) string_notch50or60="00"; else string_notch50or60=String.valueOf(notch50or60);



                    try {
                        // Space-separated in the order lead, notch, filter flag, gain; for example
                        // lead 2, no filter, filtered and gain 5 give "2 00 1 5".
                        String data_save= String.valueOf(lead)+ " "+ string_notch50or60 + " "+ String.valueOf(saveDataFiltered)+ " "+ String.valueOf(gain_coeff);

                        // Uses the app's internal files directory, not the ECG_Files folder shown
                        // on screen.
                        File path_settings = getFilesDir();
                        path_settings.mkdirs();
                        File_settings = new File(path_settings,  "Settings.txt");

                        // FileOutputStream truncates an existing file, so each save replaces the
                        // previous settings instead of appending.
                        File_settings.createNewFile();
                        fOut_settings = new FileOutputStream(File_settings);
                        outputStreamWriter_settings=new OutputStreamWriter(fOut_settings);
                        outputStreamWriter_settings.write(data_save);
                        outputStreamWriter_settings.close();
                        Toast.makeText(getApplication(),"Settings saved!",Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(getApplication(),"Impossible to save the settings!",Toast.LENGTH_LONG).show();
                    }


                    // Reached even when writing Settings.txt failed, because the IOException only
                    // shows a toast; the caller still gets the new values through intent1.
                    setResult(101,intent1);
                    finish();
                }

            }
        });

    }




    @Override
    public void onBackPressed() {

        // Uses the same code 101 as Save, so the caller must check for missing extras to tell a
        // Back press apart from a Save.
        setResult(101,intent1);
        finish();
    }
}
