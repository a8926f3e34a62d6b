/*
 * Builds a modal dialog where the user edits a display name and three nested sharing consents,
 * then passes the choices to TeamSharing. Each checkbox is enabled only while the one above it is
 * checked, and unchecking a parent clears its child, so clearing presence clears location, whose
 * own listener then clears background. Save calls TeamSharing.configure and keeps the dialog open
 * if it throws. Delete calls TeamSharing.forget and, if that reports an error, reloads the
 * checkboxes, the button and the status from stored state.
 */
package il.dorreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class TeamSettings {
    static void show(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // The focusable container takes the initial focus itself, so the name field is not focused
        // when the dialog opens.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        // Converts 20 dp to pixels: at density 2.0 this gives 40 px on the sides and bottom and 20
        // px on top.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20f);
        content.setPadding(padding, padding / 2, padding, padding);

        TextView disclosure = new TextView(activity);
        disclosure.setText(TeamText.t("disclosure"));
        content.addView(disclosure);
        EditText name = field(content, TeamText.t("name"));
        // Input longer than 40 characters, typed or pasted, is cut by the filter.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        // An empty string is the default when no name has been stored yet.
        name.setText(activity.getSharedPreferences("team_sharing", Activity.MODE_PRIVATE)
                .getString("support_name", ""));

        CheckBox presence = new CheckBox(activity);
        presence.setText(TeamText.t("presence"));
        presence.setChecked(TeamSharing.requested(activity));
        presence.setTag("team_presence_consent");
        content.addView(presence);
        CheckBox location = new CheckBox(activity);
        location.setText(TeamText.t("location"));
        location.setChecked(TeamSharing.locationRequested(activity));
        // The listeners are attached only further down, so these initial setChecked calls cascade
        // nothing. A stored state with location on and presence off is therefore shown as checked
        // but disabled.
        location.setEnabled(presence.isChecked());
        location.setTag("team_location_consent");
        content.addView(location);
        CheckBox background = new CheckBox(activity);
        background.setText(TeamText.t("background_location"));
        background.setChecked(TeamSharing.backgroundRequested(activity));
        background.setEnabled(location.isChecked());
        background.setTag("team_background_location_consent");
        content.addView(background);
        // Only unchecking cascades downward; checking a parent just re-enables the child and
        // leaves it unchecked.
        presence.setOnCheckedChangeListener((buttonView, checked) -> {
            location.setEnabled(checked);
            if (!checked) location.setChecked(false);
        });
        location.setOnCheckedChangeListener((buttonView, checked) -> {
            background.setEnabled(checked);
            if (!checked) background.setChecked(false);
        });

        TextView details = new TextView(activity);
        details.setPadding(0, padding, 0, padding / 2);
        details.setText(TeamText.t("details") + "\n\n" + TeamText.t("location_help"));
        content.addView(details);

        TextView status = new TextView(activity);
        String id = TeamSharing.identifier(activity);
        status.setText(TeamSharing.status(activity)
                + (id.isEmpty() ? "" : "\nID: " + id));
        status.setTextIsSelectable(true);
        content.addView(status);
        Button delete = new Button(activity);
        delete.setText(TeamText.t("delete"));
        // Delete is usable only while a "token" entry exists in TeamSharing's preferences.
        delete.setEnabled(TeamSharing.prefs(activity).contains("token"));
        content.addView(delete);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);

        // Both buttons get null listeners here; the positive one is replaced after show so that a
        // failed save does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(TeamText.t("title"))
                .setView(scroll)
                .setNegativeButton(TeamText.t("cancel"), null)
                .setPositiveButton(TeamText.t("save"), null)
                .create();
        delete.setOnClickListener(__ -> {
            // Disabled at once so repeated taps cannot start several forget calls while one is
            // running.
            delete.setEnabled(false);
            // The callback is moved onto the UI thread before it touches views; a null error means
            // the deletion succeeded.
            TeamSharing.forget(activity, error -> activity.runOnUiThread(() -> {
                // Skips all view work if the activity was destroyed while forget was running.
                if (activity.isDestroyed()) return;
                if (error == null) {
                    dialog.dismiss();
                } else {
                    presence.setChecked(TeamSharing.requested(activity));
                    location.setChecked(TeamSharing.locationRequested(activity));
                    background.setChecked(TeamSharing.backgroundRequested(activity));
                    delete.setEnabled(TeamSharing.prefs(activity).contains("token"));
                    // Unlike the first status text, this one has no ID line.
                    status.setText(TeamSharing.status(activity));
                    new AlertDialog.Builder(activity)
                            .setMessage(error)
                            .setPositiveButton("OK", null)
                            .show();
                }
            }));
        });
        // getButton returns null until the dialog is shown, so the positive button's own click
        // handler is installed here. Because it replaces the default handler, the dialog closes
        // only through the explicit dismiss.
        dialog.setOnShowListener(__ -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    try {
                        TeamSharing.configure(activity, presence.isChecked(),
                                location.isChecked(), background.isChecked(),
                                name.getText().toString());
                        dialog.dismiss();
                    } catch (Exception error) {
                        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

    /**
     * Adds a single-line text field with the given hint to the container and returns it. Fields
     * appear in the order this is called.
     */
    private static EditText field(LinearLayout content, String hint) {
        EditText value = new EditText(content.getContext());
        value.setHint(hint);
        value.setSingleLine(true);
        content.addView(value);
        return value;
    }

    /**
     * Not instantiable; only the static show is used.
     */
    private TeamSettings() {}
}
