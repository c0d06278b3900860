/*
 * Lets the user pick one entry of a list of names. The caller passes "title" (the action bar
 * title), "list" (the names, null entries shown blank) and "selected" (the index checked at
 * start, -1 for none). A tap returns RESULT_OK with "selected" set to the tapped index as a
 * string; Back or Up return RESULT_CANCELED.
 */
package com.lorrolor;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ListviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);

        String title = getIntent().getStringExtra("title");
        String[] list = getIntent().getStringArrayExtra("list");
        int selected = getIntent().getIntExtra("selected", -1);
        if (list == null) list = new String[0];

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (title != null) actionBar.setTitle(title);
        }

        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++)
            names[i] = (list[i] == null) ? "" : list[i];

        ListView listView = findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        if (selected >= 0 && selected < names.length) {
            listView.setItemChecked(selected, true);
            listView.setSelection(selected);
        }

        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("selected", String.valueOf(position)));
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
