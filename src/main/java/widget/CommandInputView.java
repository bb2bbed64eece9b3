package widget;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import model.CommandItem;

/**
 * Inputs of a command with values (type 2). Its config lists the fields, separated by '|', each as
 * "kind-label-hint-min-max-options": kind 0 is a number that must lie within min..max, kind 1 a
 * choice among the comma-separated options, kind 2 a text that must not be empty. For example
 * "0-Interval (s)-30-10-3600-|1-Mode--0-0-Normal,Power saving".
 */
public class CommandInputView {
    public CommandItem command;
    public List<Integer> types = new ArrayList<Integer>();
    public List<View> views = new ArrayList<View>();
    public String[] configs;
    private LinearLayout layout;

    public CommandInputView(Activity activity, CommandItem command) {
        this.command = command;
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // split takes a regex, so '|' must be escaped. An unescaped "|" would split between every
        // character.
        configs = command.getConfig().split("\\|");
        for (String config : configs) {
            // The limit -1 keeps empty fields, so an empty hint stays at data[2] in
            // "1-Mode--0-0-...". Since '-' separates fields, labels, hints and bounds cannot hold
            // '-', so min and max cannot be negative.
            String[] data = config.split("-", -1);
            // A kind that is not a number throws NumberFormatException out of the constructor.
            int type = Integer.parseInt(data[0]);
            TextView label = new TextView(activity);
            label.setText(data[1]);
            layout.addView(label);
            View input;
            if (type == 1) {
                Spinner spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                        data[5].split(",")));
                input = spinner;
            } else {
                EditText editText = new EditText(activity);
                editText.setHint(data[2]);
                if (type == 0) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                input = editText;
            }
            layout.addView(input);
            // types and views stay parallel to configs. Index i in each refers to the same field.
            types.add(type);
            views.add(input);
        }
    }

    public View getView() {
        return layout;
    }

    /** A number field's text must be a whole number within the config's min..max. */
    public boolean checkFormat(String config, String text) {
        String[] data = config.split("-", -1);
        try {
            // Empty, decimal or out-of-int-range text fails to parse and counts as invalid. Both
            // bounds are inclusive: with 10-3600, "3600" passes and "5" fails.
            int value = Integer.parseInt(text);
            return value >= Integer.parseInt(data[3]) && value <= Integer.parseInt(data[4]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean checkNotEmpty(String config, String text) {
        // Whitespace-only text counts as empty.
        return text.trim().length() > 0;
    }
}
