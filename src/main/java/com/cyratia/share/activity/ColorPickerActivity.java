package com.cyratia.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

// -------------------------------------------------------------------
// Activity for picking a background colour pair
//
// In:  title, color (start colour), param1 (echoed back), predefined (colours offered)
// Out: color1 (a lighter shade of the choice), color2 (the choice), param1
// -------------------------------------------------------------------
public class ColorPickerActivity extends FragmentActivity {

	int param1 = -1;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Intent intent = getIntent();
		param1 = intent.getIntExtra("param1", -1);
		String title = intent.getStringExtra("title");
		ArrayList<Integer> colors = intent.getIntegerArrayListExtra("predefined");
		if (colors == null) colors = new ArrayList<Integer>();
		if (intent.hasExtra("color")) colors.add(0, intent.getIntExtra("color", 0xFFFFFFFF));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title_view = new TextView(this);
		title_view.setText(title);
		title_view.setTextSize(20);
		layout.addView(title_view);
		for (final int clr : colors) {
			TextView item = new TextView(this);
			item.setText(String.format("#%08X", clr));
			item.setTextSize(18);
			item.setPadding(20, 30, 20, 30);
			item.setBackgroundColor(clr);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pick(clr);
				}
			});
			layout.addView(item);
		}
		setContentView(layout);
	}

	void pick(int clr) {
		// color1 lies half way between the choice and white.
		int r = (((clr >> 16) & 0xFF) + 255) / 2;
		int g = (((clr >> 8) & 0xFF) + 255) / 2;
		int b = ((clr & 0xFF) + 255) / 2;
		Intent data = new Intent();
		data.putExtra("color1", 0xFF000000 | (r << 16) | (g << 8) | b);
		data.putExtra("color2", clr | 0xFF000000);
		data.putExtra("param1", param1);
		setResult(RESULT_OK, data);
		finish();
	}
}
