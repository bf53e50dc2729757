/*
 * Draws the current frame of a set TextureView on its own canvas; nothing is drawn until
 * setTexture is called.
 */
package com.lanviza.masking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureMaskView extends View {
	private TextureView texture;

	public TextureMaskView(Context context) {
		super(context);
	}

	public void setTexture(TextureView texture) {
		this.texture = texture;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (this.texture != null) {
				// Copies the texture's frame into a new bitmap; null when none is available.
				Bitmap buffer = texture.getBitmap();
				if (buffer != null) {
					// Empty matrix places the frame at this view's top-left, unscaled.
					canvas.drawBitmap(buffer, new Matrix(), new Paint());
				}
			}
		} catch (OutOfMemoryError | Exception x) {
			// failures while copying the texture are ignored; the frame is skipped
		}
	}
}
