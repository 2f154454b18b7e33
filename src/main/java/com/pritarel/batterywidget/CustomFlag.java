/*
 * Colour picker flag that shows the picked colour's hex code in black over a swatch filled with
 * that colour.
 */
package com.pritarel.batterywidget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.flag.FlagView;

public class CustomFlag extends FlagView {

	private final TextView textView;
	private final View view;
	
	/**
	 * The layout resource passed in must contain flag_color_code and flag_color_layout, which are
	 * looked up once here.
	 */
	public CustomFlag(Context context, int resourceId) {
        super(context, resourceId);
        textView = (TextView)findViewById(R.id.flag_color_code);
        view =  findViewById(R.id.flag_color_layout);
    }
	
	@Override
	public void onRefresh(ColorEnvelope data) {
			textView.setText(data.getHexCode());
			textView.setTextColor(this.getResources().getColor(android.R.color.black));
			view.setBackgroundColor(data.getColor());
	}
}
