/*
 * Builds a grouped country list from the countries string array, whose entries split on "|" into a
 * name and a dial code. Countries go into a KeyedGroupList keyed by their upper-cased first
 * letter, and the keys are sorted with PinyinComparator. The groups are then flattened into two
 * parallel lists: one of row texts for the ArrayAdapter, and one of entries with null at each
 * letter header. A tap looks up the same position in the second list.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldedex.R;
import com.landalia.data.PreferenceStore;
import com.landalia.util.KeyExtractor;
import com.landalia.util.KeyedGroupList;
import com.landalia.util.PinyinComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Country / dial-code list, grouped by first letter. The choice is broadcast as
 * com.soldedex.ACTION_COUNTRY_CHOOSE with "info" = {name, dial code} and kept as "gwell"/"recentCode".
 */
public class SearchListActivity extends BaseActivity {

    /** The shown rows; a null entry in countries is a letter header. */
    private List<String> rows = new ArrayList<String>();
    /**
     * Grows in step with rows, so a ListView position indexes both lists.
     */
    private List<String[]> countries = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        KeyedGroupList<String, String[]> groups = new KeyedGroupList<String, String[]>(new KeyExtractor<String, String[]>() {
            @Override
            public String extractKey(String[] country) {
                // Example: an entry "Chile|56" splits to {"Chile", "56"} and is filed under "C".
                return country[0].substring(0, 1).toUpperCase();
            }
        });
        for (String item : getResources().getStringArray(R.array.countries)) {
            groups.add(item.split("\\|"));
        }
        groups.sortKeys(new PinyinComparator());
        // Each group adds its letter row with a null entry, then one row per country in that
        // group, e.g. "Chile  +56".
        for (int i = 0; i < groups.size(); i++) {
            rows.add(groups.keyAt(i));
            countries.add(null);
            for (String[] country : groups.valuesAt(i)) {
                rows.add(country[0] + "  +" + country[1]);
                countries.add(country);
            }
        }

        ListView listView = (ListView) findViewById(R.id.lv_country);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] country = countries.get(position);
                // Letter headers are not choices, so tapping one does nothing.
                if (country == null) {
                    return;
                }
                PreferenceStore.getInstance().putString(SearchListActivity.this, "gwell", "recentCode", country[1]);
                Intent intent = new Intent("com.soldedex.ACTION_COUNTRY_CHOOSE");
                // Limiting the broadcast to this app's package keeps other apps from receiving the
                // choice.
                intent.setPackage(getPackageName());
                intent.putExtra("info", new String[]{country[0], country[1]});
                sendBroadcast(intent);
                finish();
            }
        });
    }

    /**
     * @return the name of the first country with this dial code, "" when none has it
     */
    public static String getCountryName(Context context, int dialCode) {
        for (String item : context.getResources().getStringArray(R.array.countries)) {
            String[] country = item.split("\\|");
            // Every entry's dial code must parse as an integer, or this throws
            // NumberFormatException. When codes repeat, the first match in array order wins.
            if (Integer.parseInt(country[1]) == dialCode) {
                return country[0];
            }
        }
        return "";
    }

    @Override
    public int getPageId() {
        return 12;
    }
}
