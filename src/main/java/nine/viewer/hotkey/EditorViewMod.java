package nine.viewer.hotkey;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import nine.viewer.R;

/**
 * Edits one modifier key: a label, and one of KeyManager.MOD_NAMES or, with the last (custom)
 * entry, a key value typed in hex.
 */
public class EditorViewMod extends LinearLayout {

    private EditText editLabel, editValue;
    private Spinner spinKey;
    // The value given to init, kept when the custom entry has no valid hex
    private int value;

    public EditorViewMod(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, 0);
        LayoutInflater.from(context).inflate(R.layout.editor_mod, this, true);

        editLabel = (EditText) findViewById(R.id.editModLabel);
        editValue = (EditText) findViewById(R.id.editModValue);
        spinKey = (Spinner) findViewById(R.id.spinModKey);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, KeyManager.MOD_NAMES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinKey.setAdapter(adapter);
        spinKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editValue.setVisibility(isCustom(position) ? VISIBLE : GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the stored pair: "value" (X keysym) and "label".
     */
    public void init(Bundle bundle) {
        value = bundle.getInt("value");
        String label = bundle.getString("label");
        editLabel.setText(label == null ? "" : label);

        int index = KeyManager.GetModPositionByValue(value);
        spinKey.setSelection(index);
        editValue.setText(isCustom(index) ? Integer.toHexString(value) : "");
        editValue.setVisibility(isCustom(index) ? VISIBLE : GONE);
    }

    /**
     * Returns the edited pair as "label" and "value".
     */
    public Bundle saveMod() {
        int index = spinKey.getSelectedItemPosition();
        int result = value;
        if (!isCustom(index)) {
            result = KeyManager.MOD_VALUES[index];
        } else {
            try {
                result = Integer.parseInt(editValue.getText().toString().trim(), 16);
            } catch (NumberFormatException e) {
                // no valid hex typed: the value stays as it was
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("label", editLabel.getText().toString().trim());
        bundle.putInt("value", result);
        return bundle;
    }

    private boolean isCustom(int index) {
        return index == KeyManager.MOD_NAMES.length - 1;
    }
}
