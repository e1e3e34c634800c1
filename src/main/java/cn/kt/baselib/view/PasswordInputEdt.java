/*
 * Turns an EditText into a row of boxes for a fixed-length code. The real text stays in the view
 * but is drawn transparent, and onDraw paints one box per allowed character, with a dot or the
 * character in each filled box. A text watcher redraws on every change and reports it to the
 * listener. onSelectionChanged pins the caret to the end, so input and deletion happen only at the
 * tail.
 */
package cn.kt.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * 格子式密码/验证码输入框：位数取 android:maxLength（默认6），
 * inputType 为密码时显示圆点，否则显示数字；输满时回调 onInputOver
 */
public class PasswordInputEdt extends AppCompatEditText {

    /**
     * Both callbacks get the full current text; onInputOver runs right after onInputChange on the
     * change that makes the length equal count.
     */
    public interface onInputOverListener {
        void onInputOver(String text);

        void onInputChange(String text);
    }

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Number of boxes and the maximum length, fixed at construction; it is 6 when there are no
     * attrs or no maxLength.
     */
    private final int count;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private onInputOverListener listener;

    public PasswordInputEdt(Context context) {
        this(context, null);
    }

    public PasswordInputEdt(Context context, AttributeSet attrs) {
        super(context, attrs);
        count = attrs == null ? 6 : attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 6);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        // Only a missing inputType gets the numeric password default. An inputType set in XML is
        // kept and decides dots versus characters through isPassword.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "inputType") == null) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        setCursorVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        // The raw characters would otherwise overlap the boxes; onDraw renders the content
        // instead.
        setTextColor(Color.TRANSPARENT);
        setLongClickable(false);
        gap = dp(8);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1));
        borderPaint.setColor(Color.parseColor("#CCCCCC"));
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                invalidate();
                if (listener == null) {
                    return;
                }
                listener.onInputChange(s.toString());
                // The length filter prevents going past count, so this fires when the last box is
                // filled.
                if (s.length() == PasswordInputEdt.this.count) {
                    listener.onInputOver(s.toString());
                }
            }
        });
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setOnInputOverListener(onInputOverListener listener) {
        this.listener = listener;
    }

    /** 清空已输入内容 */
    public void clear() {
        setText("");
    }

    private boolean isPassword() {
        // Masking out the class bits lets both numeric and text password variations show dots.
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // 光标始终在末尾
        CharSequence text = getText();
        // A caret or selection anywhere but the end is moved to the end. That setSelection call
        // re-enters this method with the end position, which then reaches super.
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The box side is the smaller of the width share after gaps and the content height. For
        // example, with 6 boxes, an 8 dp gap of 24 px and a width of 600 px: (600 - 5*24)/6 = 80
        // px.
        float box = Math.min((width - gap * (count - 1)) / count, height);
        // Width left over when the height caps the box is split evenly on both sides.
        float left = getPaddingLeft() + (width - box * count - gap * (count - 1)) / 2;
        float top = getPaddingTop() + (height - box) / 2;
        CharSequence text = getText() == null ? "" : getText();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < count; i++) {
            float x = left + i * (box + gap);
            canvas.drawRect(new RectF(x, top, x + box, top + box), borderPaint);
            if (i < text.length()) {
                float cx = x + box / 2;
                float cy = top + box / 2;
                if (isPassword()) {
                    canvas.drawCircle(cx, cy, box / 8, textPaint);
                } else {
                    // Subtracting the midpoint of ascent and descent puts the glyph's vertical
                    // center on cy instead of its baseline.
                    canvas.drawText(String.valueOf(text.charAt(i)), cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
                }
            }
        }
    }
}
