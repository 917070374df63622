/*
 * Lets the user rename and resize one key of a layout: the preview TextView mirrors the text typed
 * into the EditText and takes the SeekBar value as both its width and height. initView reads the
 * starting text, icon index, size and ids from the launching Intent and wires both listeners. Each
 * way out (the delete button, the back button and the hardware Back key) calls save before finish,
 * and save builds a Key from the widgets as they are at that moment and passes it to
 * KeyUtils.updateParams.
 */
package com.valsavo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsavo.sdk.bluetooth.BlUtils;
import com.valsavo.sdk.database.KeyUtils;
import com.valsavo.sdk.entity.Key;

public class EditKeySizeNameActivity extends Activity implements View.OnClickListener{

	/**
	 * Backgrounds picked by the Intent's "position" extra, so position must be 0, 1 or 2; any
	 * other value makes the lookup in initView throw ArrayIndexOutOfBoundsException.
	 */
	private int[] imgIds = new int[] {
			R.drawable.key_default, R.drawable.power_default, R.drawable.direction };
	
	private TextView delete;
	private ImageView back;
	private EditText name;
	private SeekBar seekBar;
	private TextView key;
	/**
	 * Copied from the Intent in initView and carried unchanged into every Key that save writes.
	 */
	private String keyId;
	private String tvId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_key_size_name);
		initView();
		BlUtils.init(
				getApplicationContext());
	}

	private void initView() {
		delete = (TextView) findViewById(R.id.delete);
		back = (ImageView) findViewById(R.id.back);
		name = (EditText) findViewById(R.id.name);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		key = (TextView) findViewById(R.id.key);

		delete.setOnClickListener(this);
		back.setOnClickListener(this);

		Intent intent = getIntent();
		String text = intent.getStringExtra("text");
		int position = intent.getIntExtra("position", 0);
		// Used as the preview's width and height and as the SeekBar progress, with 75 when the
		// extra is absent; it is applied only when text is present.
		int progress = intent.getIntExtra("progerss", 75);
		keyId = intent.getStringExtra("keyId");
		tvId = intent.getStringExtra("tvId");

		// Without a text the field is disabled and the preview keeps its layout size, though the
		// SeekBar listener below can still resize it.
		if (text != null) {
			name.setText(text);
			key.setText(text);
			key.setGravity(Gravity.CENTER);
			ViewGroup.LayoutParams params = key.getLayoutParams();
			params.height = progress;
			params.width = progress;
			key.setLayoutParams(params);

			seekBar.setProgress(progress);
			name.setEnabled(true);
		} else {
			name.setEnabled(false);
		}

		key.setBackgroundResource(imgIds[position]);

		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, so the preview always shows the field's current text.
				key.setText(s);
				key.setGravity(Gravity.CENTER);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress goes straight into both width and height, so the preview stays square;
				// progress 120 gives a 120 by 120 view.
				ViewGroup.LayoutParams params = key.getLayoutParams();
				params.height = progress;
				params.width = progress;
				key.setLayoutParams(params);
			}
		});
		// Result code 1 is set before any button is pressed, so the caller receives it however the
		// screen closes.
		setResult(1);
	}

	/**
	 * isDelete is 1 from the delete button and 0 from back or the Back key; name and size come
	 * from the widgets at the moment of the call.
	 */
	private void save(int isDelete) {
		Key key = new Key();
		key.setName(name.getText().toString());
		key.setTvId(tvId);
		key.setKeyId(keyId);
		key.setIsDelete(isDelete);
		key.setSize(seekBar.getProgress());
		KeyUtils.newInstance(this).updateParams(key);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			save(1);
			finish();
			break;
		case R.id.back:
			save(0);
			finish();
			break;
		}
	}

	/**
	 * Back saves with isDelete 0 and finishes, and super.onKeyDown still runs afterwards, as it
	 * does for every other key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			save(0);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
