/*
 * Draws a WebView's content into a canvas by calling that WebView's own onDraw through reflection,
 * passing a wrapping canvas that lets through only the first drawBitmap call. Once one bitmap has
 * been drawn, the drawn flag makes later onDraw calls do nothing, and nothing in this class sets
 * it back. Any exception or out-of-memory error during the call is logged instead of thrown.
 */
package com.lanviza.masking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;

import com.lanviza.LogTags;

public class WebViewDrawer extends View {
    private WebView webView;
    private boolean drawn = false;

    public WebViewDrawer(Context context) {
        super(context);
    }

    void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            if (webView != null && !drawn) {
                // Calls the WebView's own onDraw and keeps only the first bitmap it draws
                Method method = webView.getClass().getDeclaredMethod("onDraw", Canvas.class);
                method.setAccessible(true);
                CanvasWrapper firstBitmapCanvas = new CanvasWrapper(canvas) {
                    @Override
                    public boolean isHardwareAccelerated() {
                        // Reports whether the real canvas is hardware accelerated, rather than the
                        // wrapper's own answer.
                        return canvas.isHardwareAccelerated();
                    }

                    @Override
                    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                        if (drawn) {
                            return;
                        }
                        super.drawBitmap(bitmap, left, top, paint);
                        drawn = true;
                    }
                };
                method.invoke(webView, firstBitmapCanvas);
            }
        } catch (OutOfMemoryError e) {
            Log.e(LogTags.Constants, "WebViewWrapper onDraw: OutOfMemoryError ", e);
        } catch (Exception e) {
            Log.e(LogTags.Constants, "WebViewWrapper onDraw: Exception ", e);
        }
    }
}
