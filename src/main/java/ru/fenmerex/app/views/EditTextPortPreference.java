/*
 * A text preference that holds a port number from 1 to 65535. setText parses the input, keeps the
 * last valid port when the new text is rejected, persists that port as a string, and notifies
 * dependent preferences only when their enabled state flips. getText reports the stored port, and
 * the summary fills its format placeholder with it.
 */
package ru.fenmerex.app.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Текстовое поле с валидацией порта
 *
 */
public class EditTextPortPreference extends EditTextPreference {
    /**
     * Last accepted port; stays null until a valid value arrives, and while it is null getText
     * returns null.
     */
    private Integer mPort;

    public EditTextPortPreference(Context context) {
        super(context);
        initEditText();
    }

    public EditTextPortPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEditText();
    }

    public EditTextPortPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initEditText();
    }

    private void initEditText() {
        // Restricts the keyboard to digits; parsePort still rejects values outside the port range.
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public CharSequence getSummary() {
        // The summary text is used as a format string, e.g. "Port %s" with port 8080 becomes "Port
        // 8080".
        return String.format(super.getSummary().toString(), getText());
    }

    @Override
    public String getText() {
        return this.mPort != null ? this.mPort.toString() : null;
    }

    @Override
    public void setText(String text) {
        // Captured before the change so the notification below fires only when the blocking state
        // actually flips.
        final boolean wasBlocking = shouldDisableDependents();

        final Integer port = parsePort(text);
        if (port != null) {
            this.mPort = port;
        }

        // Persists the kept port even when the text was rejected, e.g. "70000" leaves 8080 stored.
        persistString(this.mPort != null ? this.mPort.toString() : null);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Конвертация строки в целочисленное значение, с учетом валидации
     * @param text Строка для парсинга
     * @return Номер порта
     */
    private Integer parsePort(String text) {
        try {
            // Null, empty or non-digit text throws NumberFormatException, which falls through to
            // return null.
            final Integer port = Integer.parseInt(text);
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (NumberFormatException ignored) {}

        return null;
    }
}
