/*
 * Builds the list once in onCreate, in array order, so a tapped row's position indexes classNames
 * directly to pick the screen to start.
 */
package com.evnelia.moba.ml.yuassana;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists every screen of R.array.MainActivity_screens by its manifest label and opens
 * the one tapped. The screens name this class in R.array.activity_000_classes, so Up returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onItemClick maps the tapped position back to a class name.
        classNames = getResources().getStringArray(R.array.MainActivity_screens);
        List<CharSequence> labels = new ArrayList<>();
        for (String className : classNames) {
            labels.add(getLabel(className));
        }
        ListView list = new ListView(this);
        // A view id lets the framework save and restore the list's state, such as its scroll
        // position.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    private CharSequence getLabel(String className) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getActivityInfo(new ComponentName(this, className), 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // A class missing from the manifest shows its name instead of a label.
            return className;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The name is resolved within this app's own package.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
