package com.cyratia.share.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

// -------------------------------------------------------------------
// Activity for Picking a Background Colour
//
// Extras: title, color (start colour), param1 (given back), predefined (colours to choose from).
// Result: color1 (a lighter shade, top of the gradient), color2 (the chosen colour) and param1.
// -------------------------------------------------------------------
public class ColorPickerActivity extends FragmentActivity {

	int color;
	int param1;

	View preview;
	SeekBar[] bars = new SeekBar[3];
	ArrayList<View> swatches = new ArrayList<View>();
	Button but_cancel;
	Button but_ok;

	// Lighter shade of a colour, 0x20 more on each channel.
	static int lighter(int c) {
		int r = Math.min(255, Color.red(c) + 0x20);
		int g = Math.min(255, Color.green(c) + 0x20);
		int b = Math.min(255, Color.blue(c) + 0x20);
		return Color.rgb(r, g, b);
	}

	void set_color(int c) {
		color = c | 0xFF000000;
		preview.setBackgroundColor(color);
		bars[0].setProgress(Color.red(color));
		bars[1].setProgress(Color.green(color));
		bars[2].setProgress(Color.blue(color));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		int start = intent.getIntExtra("color", Color.WHITE);
		param1 = intent.getIntExtra("param1", -1);
		ArrayList<Integer> predefined = intent.getIntegerArrayListExtra("predefined");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);

		TextView title_view = new TextView(this);
		title_view.setTextSize(19);
		title_view.setTypeface(null, Typeface.BOLD);
		title_view.setText(title == null ? "" : title);
		layout.addView(title_view);

		// Swatches: the start colour, then the predefined ones
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(start);
		if (predefined != null) colors.addAll(predefined);
		LinearLayout row = null;
		for (int i = 0; i < colors.size(); i++) {
			if (i % 6 == 0) {
				row = new LinearLayout(this);
				layout.addView(row);
			}
			final int c = colors.get(i);
			View swatch = new View(this);
			swatch.setBackgroundColor(c | 0xFF000000);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					set_color(c);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 100, 1);
			lp.setMargins(5, 5, 5, 5);
			row.addView(swatch, lp);
			swatches.add(swatch);
		}

		preview = new View(this);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));

		// Red, green and blue
		String[] names = { "R", "G", "B" };
		for (int i = 0; i < 3; i++) {
			LinearLayout bar_row = new LinearLayout(this);
			TextView label = new TextView(this);
			label.setTextSize(18);
			label.setText(names[i]);
			bar_row.addView(label);
			bars[i] = new SeekBar(this);
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
					preview.setBackgroundColor(color);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			bar_row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(bar_row);
		}

		LinearLayout buttons = new LinearLayout(this);
		but_cancel = new Button(this);
		but_cancel.setText("Cancel");
		but_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(but_cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		but_ok = new Button(this);
		but_ok.setText("OK");
		but_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("color1", lighter(color));
				data.putExtra("color2", color);
				data.putExtra("param1", param1);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		buttons.addView(but_ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		setContentView(layout);
		set_color(start);
	}
}
