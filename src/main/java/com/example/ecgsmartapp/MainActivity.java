/*
 * Restores four integer settings from Settings.txt in the internal files folder, lists the file
 * names in ECG_Files under the external files folder, and starts Pag2 with the chosen name under
 * the extra "scelta". The settings button starts Pag1 for a result with the four current values,
 * and onActivityResult takes back what Pag1 returns, so the four fields carry the state between
 * startup, the button and the result.
 */
package com.example.ecgsmartapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Launcher screen: lists the recordings in ECG_Files, opening the chosen one in Pag2, and opens
 * the settings (Pag1) with the current values, taken from Settings.txt when it exists.
 */
public class MainActivity extends Activity {

    public int lead = 1, gain_coeff = 1, notch50or60 = 0, saveDataFiltered = 0;
    public Button button_settings;
    public ListView list_files;
    public String[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Settings.txt holds "lead notch filtered gain", as Pag1 writes it; notch "00" is none.
        File f_Settings = new File(getFilesDir(), "Settings.txt");
        if (f_Settings.exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(f_Settings));
                // On an empty file readLine gives null, this line throws and the empty catch keeps
                // the defaults; fields are set in turn, so "2 xx" sets lead to 2, then "xx" throws
                // and the other three stay as they were.
                String[] settings = bufferedReader.readLine().trim().split(" ");
                bufferedReader.close();
                lead = Integer.parseInt(settings[0]);
                notch50or60 = Integer.parseInt(settings[1]);
                saveDataFiltered = Integer.parseInt(settings[2]);
                gain_coeff = Integer.parseInt(settings[3]);
            } catch (Exception e) {
            }
        }

        button_settings = findViewById(R.id.button_settings);
        list_files = findViewById(R.id.list_files);

        // File.list gives null when the folder is missing or unreadable, hence the empty list; its
        // names come in no set order.
        files = new File(getExternalFilesDir(null), "ECG_Files").list();
        if (files == null) files = new String[0];
        list_files.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, files));

        list_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, Pag2.class);
                // The extra is the bare file name, taken from the same array the adapter shows.
                intent.putExtra("scelta", files[position]);
                startActivity(intent);
            }
        });

        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Pag1.class);
                intent.putExtra("lead", lead);
                intent.putExtra("gain_coeff", gain_coeff);
                intent.putExtra("notch50or60", notch50or60);
                intent.putExtra("saveDataFiltered", saveDataFiltered);
                startActivityForResult(intent, 1);
            }
        });
    }

    // Pag1 answers 101 both on Save, with the four values, and on Back, with none.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The "lead" extra is what tells a Save from a Back; other result codes, such as 0 for a
        // cancel, change nothing.
        if (resultCode == 101 && data != null && data.hasExtra("lead")) {
            lead = data.getIntExtra("lead", lead);
            gain_coeff = data.getIntExtra("gain_coeff", gain_coeff);
            notch50or60 = data.getIntExtra("notch50or60", notch50or60);
            saveDataFiltered = data.getIntExtra("saveDataFiltered", saveDataFiltered);
        }
    }
}
