/*
 * Lists activities as tiles in a RecyclerView and starts the chosen one. onCreate inflates the
 * dashboard layout and gives TileAdapter the class names from getActivityNames(), which by default
 * come from the string array resource activity_names; a subclass can override it to change the
 * tiles. Each bound tile turns its name into a component in this app's package, shows the label
 * the package manager has for it, or the bare name when there is none, and starts that component
 * when tapped.
 */
package com.pelberia.Trumpsong;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen with a grid of tiles, one per activity that getActivityNames() names; a tile opens
 * its activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /** Class names of the activities that the tiles open, relative to the package. */
    protected String[] getActivityNames() {
        // The names are relative: with package p, the name Foo becomes the class p.Foo.
        return getResources().getStringArray(R.array.activity_names);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new TileAdapter(getActivityNames()));
    }

    private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] activityNames;

        TileAdapter(String[] activityNames) {
            this.activityNames = activityNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 inflates a single TextView, which is why onBindViewHolder can
            // cast itemView to TextView.
            View tile = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the tile.
            return new RecyclerView.ViewHolder(tile) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Final, because the click listener uses it. With package p and the name Foo this
            // builds the component (p, "p.Foo").
            final ComponentName component = new ComponentName(getPackageName(),
                    getPackageName() + "." + activityNames[position]);
            CharSequence label;
            try {
                // The label comes from the package manager's data for the activity. An unknown
                // component throws NameNotFoundException, and the tile then shows the raw name
                // instead.
                label = getPackageManager().getActivityInfo(component, 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                label = activityNames[position];
            }
            ((TextView) holder.itemView).setText(label);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An explicit intent, so it opens exactly that component.
                    startActivity(new Intent().setComponent(component));
                }
            });
        }

        @Override
        public int getItemCount() {
            return activityNames.length;
        }
    }
}
