package com.oblevex.justinmobile.obscured;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Justified textView
 */

public class JustifiedTextView extends TextView
{

	/**
	 * Lines drawn so far; onDraw never reads or updates it and counts with a local instead.
	 */
	int lineNumber = 0;

	private Paint textPaint = new Paint();
	private float spaceWidth = 0;
	private String[] lines, words;
	private float xCursor = 0;
	private float yCursor = 0;
	private float lineHeight = 0;
	private float wordSpacing;
	private float leftoverSpace;
	private String wrappedLine;
	private String currentLine;
	private float layoutWidth = 0;
	private Object[] wrapResult;
	// String (wrapped line), Float (leftover space)
	private boolean justifyEnabled = false;
	private Align textAlignment = Align.LEFT;

	private Bitmap cacheBitmap = null;

	private boolean drawingCacheEnabled = false;

	public JustifiedTextView(Context context) {
		super(context);
		setPadding(10, 0, 10, 0);
	}

	public JustifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding(10, 0, 10, 0);
	}

	public JustifiedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPadding(10, 0, 10, 0);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Adds 10 to left and right on every call, including the constructors' own call, so those
		// give 20 px each side; setPadding(5, 0, 5, 0) gives 15.
		super.setPadding(left + 10, top, right + 10, bottom);
	}

	@Override
	public void setDrawingCacheEnabled(boolean cacheEnabled) {
		// Only stores the flag that onDraw reads; the TextView drawing cache is never switched on
		// here.
		drawingCacheEnabled = cacheEnabled;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		cacheBitmap = null; // The next draw renders the new text.
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		cacheBitmap = null; // The next draw renders at the new size.
	}

	public void setJustifiedText(String text, boolean justify) {
		justifyEnabled = justify;
		super.setText(text);
	}

	public void setTextAlign(Align al) {
		// Applies only to justified drawing, because only that branch of onDraw reads it.
		this.textAlignment = al;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		if (!justifyEnabled) {
			super.onDraw(canvas);
		} else {
			// Use cache
			Canvas c;
			if (drawingCacheEnabled) {
				// Once the bitmap exists, later draws only copy it, until the text or the size
				// changes.
				if (cacheBitmap != null) {
					canvas.drawBitmap(cacheBitmap, 0, 0, textPaint);
					return;

				} else {
					cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
							Config.ARGB_4444);
					c = new Canvas(cacheBitmap);

				}
			} else {
				c = canvas;
			}
			textPaint.setColor(getCurrentTextColor());
			textPaint.setTypeface(getTypeface());
			textPaint.setTextSize(getTextSize());
			// Words are drawn left to right; textAlignment only sets where each line starts.
			textPaint.setTextAlign(Align.LEFT);
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			layoutWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int actualLineCount = 1;
			// getMaxLines needs API 16, so older devices draw without a line limit.
			int maxLines = (Build.VERSION.SDK_INT >= 16) ? getMaxLines()
					: Integer.MAX_VALUE;
			// The lookarounds keep each "\n" as its own element, so "a\nb" splits into "a", "\n",
			// "b".
			lines = getText().toString().split("((?<=\n)|(?=\n))");
			// The first baseline sits one line height below the top.
			yCursor = lineHeight = getLineHeight() - 0.5f;

			spaceWidth = textPaint.measureText(" ");
			for (int i = 0; i < lines.length && actualLineCount <= maxLines; i++) {
				currentLine = lines[i];
				xCursor = 0;
				if (currentLine.length() == 0)
					continue;

				if (currentLine.equals("\n")) {
					yCursor += lineHeight;
					continue;
				}
				currentLine = currentLine.trim();
				if (currentLine.length() == 0)
					continue;

				wrapResult = TextWrapper.wrap(currentLine, textPaint,
						spaceWidth, layoutWidth);
				wrappedLine = (String) wrapResult[0];
				leftoverSpace = (Float) wrapResult[1];
				words = wrappedLine.split(" ");
				// Float.MIN_VALUE means no stretching; otherwise leftover space is split across
				// gaps, so 30 px over 4 words adds 10 px per gap.
				wordSpacing = (leftoverSpace != Float.MIN_VALUE) ? leftoverSpace
						/ (words.length - 1)
						: 0;

				for (int x=0;x<words.length;x++) {

					String word = words[x];
					// On the last allowed line, "..." replaces the final word when text is left over.
					if(actualLineCount == maxLines && (leftoverSpace != Float.MIN_VALUE || i < lines.length - 1)) {
						// Check if we are on last word
						if(x == words.length-1) {
							// print ellipsis
							c.drawText("...", this.xCursor, this.yCursor, textPaint);
							break;
						}
					}

					if (x == 0) {// first word
						// Only the first word is anchored, where the line's width puts it against the
						// padding; the rest follow the cursor.
						float lineWidth = textPaint.measureText(wrappedLine.trim()) + (words.length > 1 ? wordSpacing * (words.length - 1) : 0);
						if (textAlignment == Align.RIGHT) {
							this.xCursor += getWidth() - getPaddingRight() - lineWidth;
						} else if (textAlignment == Align.CENTER) {
							this.xCursor += getPaddingLeft() + (layoutWidth - lineWidth) / 2;
						} else {
							this.xCursor += getPaddingLeft();
						}
					}
					c.drawText(word, this.xCursor, this.yCursor, textPaint);
					this.xCursor += (textPaint.measureText(word) + spaceWidth + wordSpacing );
				}
				actualLineCount++;
				if (lines[i].length() > 0) {

					// Drops the part just drawn and repeats this index with the remainder, moving
					// down only if text is left.
					lines[i] = currentLine.substring(wrappedLine.length());
					this.yCursor += (lines[i].length() > 0) ? lineHeight : 0;
					i--;
				}

			}

			// With caching on, drawing went to the bitmap, so it is copied onto the real canvas
			// here.
			if (drawingCacheEnabled)
				canvas.drawBitmap(cacheBitmap, 0, 0, textPaint);
		}
	}

}
