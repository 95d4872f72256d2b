/*
 * Binds each PersonalizeSearchModule to a row showing its icon, title, description and a switch,
 * and flips the module's mEnabled flag when its row is tapped. The adapter works on the fragment's
 * own module list, so modules added there appear after notifyDataSetChanged, and the fragment's
 * continue button reads the toggled flags directly.
 */
package com.velnenor.home.permissions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.sonyericsson.home.R;

import java.util.ArrayList;

/**
 * ListAdapter for PersonalizeSearchModules. Provides data to the enabled list of modules.
 */
public final class PersonalizeSearchModuleAdapter extends ArrayAdapter<PersonalizeSearchModule> implements View.OnClickListener {

    public PersonalizeSearchModuleAdapter(Context context,
            ArrayList<PersonalizeSearchModule> modules) {
        // The resource id is 0 because getView always inflates its own row layout, so
        // ArrayAdapter's default view creation is never used.
        super(context, 0, modules);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A recycled row is reused as it is and only rebound, so every field must be set again
        // below for the new position.
        if (view == null) {
            view = inflater.inflate(R.layout.search_personalize_screen_item, parent, false);
        }

        PersonalizeSearchModule details = getItem(position);
        if (details != null) {
            Switch onOffSwitch = (Switch) view.findViewById(R.id.search_personalize_screen_item_switch);
            onOffSwitch.setChecked(details.mEnabled);

            ImageView icon = (ImageView) view.findViewById(R.id.search_personalize_screen_item_icon);
            icon.setImageResource(details.mIcon);

            TextView title = (TextView) view.findViewById(R.id.search_personalize_screen_item_title);
            title.setText(details.mTitle);

            TextView description = (TextView) view.findViewById(R.id.search_personalize_screen_item_description);
            description.setText(details.mDescription);
        }
        // Add the position as tag to be able to identify the "enabled" item
        view.setTag(position);
        // The whole row, not just the switch, is the click target, and the position tag set above
        // tells onClick which module the row belongs to.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onClick(View view) {
        // Get the "enabled" item
        PersonalizeSearchModule details = getItem((int) view.getTag());
        if (details != null) {
            Switch activeSwitch = (Switch) view.findViewById(R.id.search_personalize_screen_item_switch);
            // The new state is the inverse of what the switch currently shows. For example, a
            // checked switch sets mEnabled to false and is then unchecked.
            details.mEnabled = !activeSwitch.isChecked();
            activeSwitch.setChecked(details.mEnabled);
        }
    }
}
