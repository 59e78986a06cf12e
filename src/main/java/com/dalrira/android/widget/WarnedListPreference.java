package com.dalrira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dalrira.android.app.dialog.AlertDialogBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A list preference shown as a single-choice dialog. Tapping an item picks it and closes the
 * dialog, with no confirm step.
 */
public class WarnedListPreference extends Preference implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = "QkDialogPreference";
    private CharSequence dialogTitle;
    private CharSequence dialogMessage;
    private Drawable dialogIcon;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;
    private Dialog dialog;
    private AlertDialogBuilder builder;
    private int dialogLayoutResource;
    private boolean dialogSaving;
    private int clickedWhich;

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;
    private boolean valueSet;
    private String summaryFormat;
    private int clickedIndex;
    private Handler handler;

    private int findSelectedIndex() {
        return findIndexOfValue(getValue());
    }

    public void dispatchClick() {
        super.onClick();
        return;
    }

    private static int[] listStyleable = {android.R.attr.entries, android.R.attr.entryValues};
    public static Method registerDestroyListenerMethod;

    private static Method unregisterDestroyListenerMethod;
    private static Class<?> dismissListenerClass;

    private static int[] dialogStyleable = {android.R.attr.dialogTitle};

    static {
        try {
            int stylableCount = 0;
            // Reads the internal styleable arrays by reflection. The loop stops once both are
            // found. On any failure the arrays keep the public attributes at the same indexes.
            Field[] fields = Class.forName("com.android.internal.R$styleable").getFields();
            for (Field field : fields) {
                if (stylableCount >= 2) {
                    break;
                }

                if (field.getName().equals("ListPreference")) {
                    listStyleable = (int[]) field.get(null);
                    ++stylableCount;
                } else if (field.getName().equals("DialogPreference")) {
                    dialogStyleable = (int[]) field.get(null);
                    ++stylableCount;
                }
            }
        } catch (Throwable e) {
        }
        try {
            // Looks up the hidden destroy-listener interface and its register/unregister methods
            // so the dialog can be closed when the activity is destroyed. If the lookup fails
            // these stay null, and the later invoke calls fail inside their own try blocks.
            for (Class<?> clazz : PreferenceManager.class.getDeclaredClasses()) {
                if (clazz.getSimpleName().contains("OnActivityDestroyListener")) {
                    dismissListenerClass = clazz;
                    break;
                }
            }

            registerDestroyListenerMethod = PreferenceManager.class.getDeclaredMethod(
                    "registerOnActivityDestroyListener", dismissListenerClass);
            registerDestroyListenerMethod.setAccessible(true);

            unregisterDestroyListenerMethod = PreferenceManager.class.getDeclaredMethod(
                    "unregisterOnActivityDestroyListener", dismissListenerClass);
            unregisterDestroyListenerMethod.setAccessible(true);
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null when the class or the named field cannot be found.
     */
    public static final int[] findStyleable(String styleableName) {
        try {
            Field[] fields = Class.forName("com.android.internal.R$styleable").getFields();
            for (Field field : fields) {
                if (field.getName().equals(styleableName)) {
                    return (int[]) field.get(null);
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    public WarnedListPreference(Context context, AttributeSet attrs, int defStyle, int resid) {
        super(context, attrs, defStyle, resid);
        TypedArray ta = context.obtainStyledAttributes(attrs, listStyleable, defStyle,
                resid);
        // Indexes 0 and 1 are read as entries and entryValues. This follows the attribute order of
        // the internal ListPreference styleable.
        entries = ta.getTextArray(0);
        entryValues = ta.getTextArray(1);
        ta.recycle();
        ta = context.obtainStyledAttributes(attrs, dialogStyleable,
                defStyle, resid);
        // Index 0 of the DialogPreference styleable is read as the dialog title.
        dialogTitle = ta.getText(0);
        ta.recycle();
        setNegativeButtonText(android.R.string.cancel);
        handler = new Handler();
        return;
    }

    public WarnedListPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WarnedListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarnedListPreference(Context context) {
        this(context, null);
    }

    /**
     * Sets the title of the dialog.
     *
     * @param dialogTitle The dialog title.
     * @see #getDialogTitle()
     */
    public void setDialogTitle(CharSequence dialogTitle) {
        this.dialogTitle = dialogTitle;
        return;
    }

    /**
     * Sets the title of the dialog.
     *
     * @param dialogTitleResId The dialog title resource id.
     * @see #setDialogTitle(CharSequence)
     * @see #getDialogTitle()
     */
    public void setDialogTitle(int dialogTitleResId) {
        setDialogTitle(getContext().getString(dialogTitleResId));
        return;
    }

    /**
     * Returns the title to be used for the dialog (at the top).
     *
     * @return The dialog title.
     * @see #setDialogTitle(CharSequence)
     */
    public CharSequence getDialogTitle() {
        return dialogTitle;
    }

    /**
     * Sets the dialog message for this preference.
     *
     * @param dialogMessage The dialog message.
     * @see #setDialogMessage(int)
     * @see #getDialogMessage()
     */
    public void setDialogMessage(CharSequence dialogMessage) {
        this.dialogMessage = dialogMessage;
        return;
    }

    /**
     * Sets the dialog message for this preference.
     *
     * @param dialogMessageResId The resource id for the dialog message.
     * @see #setDialogMessage(CharSequence)
     * @see #getDialogMessage()
     */
    private void setDialogMessage(int dialogMessageResId) {
        setDialogMessage(getContext().getString(dialogMessageResId));
        return;
    }

    /**
     * Returns the message set for the dialog.
     *
     * @return The dialog message.
     * @see #setDialogMessage(CharSequence)
     */
    private CharSequence getDialogMessage() {
        return dialogMessage;
    }

    /**
     * Sets the dialog icon for this preference.
     *
     * @param dialogIcon The drawable for the dialog.
     * @see #setDialogIcon(int)
     * @see #getDialogIcon()
     */
    public void setDialogIcon(Drawable dialogIcon) {
        this.dialogIcon = dialogIcon;
        return;
    }

    /**
     * Sets the dialog icon for this preference.
     *
     * @param dialogIconRes The resource for the drawable for the dialog.
     * @see #setDialogIcon(Drawable)
     * @see #getDialogIcon()
     */
    public void setDialogIcon(int dialogIconRes) {
        dialogIcon = getContext().getDrawable(dialogIconRes);
        return;
    }

    /**
     * Returns the icon to be used for the dialog.
     *
     * @return The dialog icon.
     * @see #setDialogIcon(Drawable)
     */
    public Drawable getDialogIcon() {
        return dialogIcon;
    }

    /**
     * Sets the text of the positive button of the dialog.
     *
     * @param positiveButtonText The text of the positive button.
     * @see #setPositiveButtonText(int)
     * @see #getPositiveButtonText()
     */
    public void setPositiveButtonText(CharSequence positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
        return;
    }

    /**
     * Sets the text of the positive button of the dialog.
     *
     * @param positiveButtonTextResId The resource id of the text of the positive button.
     * @see #setPositiveButtonText(CharSequence)
     * @see #getPositiveButtonText()
     */
    public void setPositiveButtonText(int positiveButtonTextResId) {
        setPositiveButtonText(getContext().getString(positiveButtonTextResId));
        return;
    }

    /**
     * Returns the text to be used for the positive button of the dialog.
     *
     * @return The positive button text.
     * @see #setPositiveButtonText(CharSequence)
     */
    public CharSequence getPositiveButtonText() {
        return positiveButtonText;
    }

    /**
     * Sets the text of the negative button of the dialog.
     *
     * @param negativeButtonText The text of the negative button.
     * @see #setNegativeButtonText(int)
     * @see #getNegativeButtonText()
     */
    public void setNegativeButtonText(CharSequence negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
        return;
    }

    /**
     * Sets the text of the negative button of the dialog.
     *
     * @param negativeButtonTextResId The resource id of the text of the negative button.
     * @see #setNegativeButtonText(CharSequence)
     * @see #getNegativeButtonText()
     */
    public void setNegativeButtonText(int negativeButtonTextResId) {
        setNegativeButtonText(getContext().getString(negativeButtonTextResId));
        return;
    }

    /**
     * Returns the text to be used for the negative button of the dialog.
     *
     * @return The negative button text.
     * @see #setNegativeButtonText(CharSequence)
     */
    public CharSequence getNegativeButtonText() {
        return negativeButtonText;
    }

    /**
     * Sets the layout resource that is inflated by {@link #onCreateDialogView()}.
     *
     * @param dialogLayoutResId The layout resource id to be inflated.
     */
    public void setDialogLayoutResource(int dialogLayoutResId) {
        dialogLayoutResource = dialogLayoutResId;
        return;
    }

    /**
     * Returns the layout resource that is inflated by {@link #onCreateDialogView()}.
     *
     * @return The layout resource.
     * @see #setDialogLayoutResource(int)
     */
    public int getDialogLayoutResource() {
        return dialogLayoutResource;
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked:
     * fills in the single choice list of entries.
     *
     * @param builder The {@link AlertDialogBuilder AlertDialogBuilder} that will be shown to the user.
     */
    protected void prepareDialogBuilder(AlertDialogBuilder builder) {
        // Both arrays must be set before the dialog opens. entryValues must have at least as many
        // items as entries, because the tapped index is used to read it.
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        clickedIndex = findSelectedIndex();
        builder.setSingleChoiceItems(getEntries(), clickedIndex,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // A tap records the index. After 10 ms, if the dialog is still showing, it
                        // is marked as positive and dismissed, so onDismiss commits the choice.
                        clickedIndex = which;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getDialog() != null && getDialog().isShowing()) {
                                    WarnedListPreference.this.onClick(getDialog(),
                                            DialogInterface.BUTTON_POSITIVE);
                                    getDialog().dismiss();
                                }
                            }
                        }, 10);
                    }
                });

        // Replaces the positive button set in showDialog with null text and a null listener.
        builder.setPositiveButton((CharSequence) null, (DialogInterface.OnClickListener) null);
        return;
    }

    @Override
    protected void onClick() {
        // Stops repeated clicks from opening a second dialog while one is showing.
        if (dialog == null || !dialog.isShowing()) {
            showDialog(null);
        }
    }

    protected void showDialog(Bundle state) {
        Context context = getContext();
        // Starts as negative, so a dismissal without a button press commits nothing.
        clickedWhich = DialogInterface.BUTTON_NEGATIVE;
        builder = new AlertDialogBuilder(context)
                                .setTitle(dialogTitle)
                                .setIcon(dialogIcon)
                                .setPositiveButton(positiveButtonText, this)
                                .setNegativeButton(negativeButtonText, this);
        prepareDialogBuilder(builder);
        // Registered before the dialog is created. onDismiss unregisters it.
        registerDestroyListener();
        Dialog tempDialog = builder.create();
        dialog = tempDialog;
        // The saved dialog state is restored before show, so it applies to the first display.
        if (state != null) {
            tempDialog.onRestoreInstanceState(state);
        }
        if (needInputMethod()) {
            requestInputMethod(tempDialog);
        }
        // The dismiss listener is always set. Every close path runs onDismiss.
        tempDialog.setOnDismissListener(this);
        tempDialog.show();
    }

    protected boolean needInputMethod()
    {
        return false;
    }

    private void requestInputMethod(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Creates the content view for the dialog (if a custom content view is required).
     * By default, it inflates the dialog layout resource if it is set.
     *
     * @return The content View for the dialog.
     * @see #setDialogLayoutResource(int)
     */
    protected View onCreateDialogView() {
        if (dialogLayoutResource != 0) {
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            return inflater.inflate(dialogLayoutResource, null);
        }
        return null;
    }

    /**
     * Binds views in the content View of the dialog to data.
     *
     * @param view The content View of the dialog, if it is custom.
     */
    protected void onBindDialogView(View view) {
        return;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        clickedWhich = which;
        return;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog reference is cleared before onDialogClosed runs, so isDialogShowing already
        // reports false there.
        unregisterDestroyListener();
        this.dialog = null;
        onDialogClosed(clickedWhich == DialogInterface.BUTTON_POSITIVE);
        return;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        return;
    }

    /**
     * Called when the dialog is dismissed and passes
     * in the chosen position in the list of values.
     *
     * @param positiveResult Whether the positive button was clicked (true), or
     *                       the negative button was clicked or the dialog was canceled (false).
     */
    protected void onDialogClosed(boolean positiveResult) {
        // Closing the dialog ends the saving phase, so onConfigurationChanged may refresh the list
        // again.
        dialogSaving = false;
        CharSequence[] values = getEntryValues();
        // clickedIndex is -1 when the current value matched no entry and nothing was tapped. In
        // that case nothing is stored.
        if (positiveResult && clickedIndex >= 0 && values != null) {
            String value = values[clickedIndex].toString();
            // A change listener can veto the new value, and then it is not stored.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
        return;
    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues(CharSequence[])}.
     *
     * @param entries The entries.
     * @see #setEntryValues(CharSequence[])
     */
    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        return;
    }

    /**
     * @see #setEntries(CharSequence[])
     */
    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
        return;
    }

    /**
     * The list of entries to be shown in the list in subsequent dialogs.
     *
     * @return The list as an array.
     */
    public CharSequence[] getEntries() {
        return entries;
    }

    /**
     * The array to find the value to save for a preference when an entry from
     * entries is selected. If a user clicks on the second item in entries, the
     * second item in this array will be saved to the preference.
     *
     * @param entryValues The array to be used as values to save for the preference.
     * @see #getEntryValues()
     * @see #setEntries(CharSequence[])
     * @see #findIndexOfValue(String)
     */
    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        return;
    }

    /**
     * @see #setEntryValues(CharSequence[])
     */
    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
        return;
    }

    /**
     * Returns the array of values to be saved for the preference.
     *
     * @return The array of values.
     * @see #setEntryValues(CharSequence[])
     */
    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    /**
     * Sets the value of the key. This should be one of the entry values.
     *
     * @param value The value to set for the key.
     */
    public void setValue(String value) {
        // The first call always persists, even for an unchanged value. Observers are notified only
        // on a real change. Example: setValue("a") twice persists once and notifies once.
        final boolean changed = !TextUtils.equals(this.value, value);
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
        return;
    }

    @Override
    public CharSequence getSummary() {
        final CharSequence entry = getEntry();
        // With no format set, the plain summary is used. A format such as "Mode: %s" with entry
        // "Auto" yields "Mode: Auto". A null entry is formatted as an empty string.
        if (summaryFormat == null) {
            return super.getSummary();
        }

        return String.format(summaryFormat, entry == null ? "" : entry);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // Every summary set here also becomes the format string for getSummary.
        if (summary == null && summaryFormat != null) {
            summaryFormat = null;
        } else if (summary != null && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }

    /**
     * Sets the value to the given index from the entry values.
     *
     * @param index The index of the value to set.
     */
    public void setValueIndex(int index) {
        // The index is not checked. An index outside entryValues throws
        // ArrayIndexOutOfBoundsException.
        if (entryValues != null) {
            setValue(entryValues[index].toString());
        }
        return;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    /**
     * @return The current value of the key.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the entry corresponding to the current value.
     *
     * @return The entry corresponding to the current value, or null.
     */
    public CharSequence getEntry() {
        int index = getValueIndex();
        // Returns null when the value is not among entryValues.
        return index >= 0 && entries != null ? entries[index] : null;
    }

    /**
     * Returns the index of the given value (in the entry values array).
     *
     * @param value The value whose index should be returned.
     * @return The index of the value, or -1 if not found.
     */
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            // Scans from the end, so with duplicate values the last match wins. Example: {"a",
            // "b", "a"} with "a" gives 2.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getValueIndex() {
        return findIndexOfValue(value);
    }

    /**
     * static class for SavedState
     *
     * @see Preference.BaseSavedState
     */
    private static class SavedState extends BaseSavedState {
        boolean isDialogShowing;

        Bundle dialogBundle;

        public SavedState(Parcel source) {
            super(source);

            // Read order must match writeToParcel: a 0/1 int for the flag, then the bundle.
            isDialogShowing = source.readInt() == 1;
            dialogBundle = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogBundle);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Set before anything else, so a configuration change during save does not rebuild the
        // list. Reset in onDialogClosed.
        dialogSaving = true;
        final Parcelable superState = super.onSaveInstanceState();
        // Without an open dialog, only the superclass state is saved.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.isDialogShowing = true;
        myState.dialogBundle = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked. Any other state goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.isDialogShowing) {
            // Reopens the dialog with its saved state. showDialog resets clickedWhich to negative.
            showDialog(myState.dialogBundle);
        }
        return;
    }

    private void updateDialogSelection() {
        // Reapplies the current value to the builder, with the same tap-to-commit behaviour as
        // prepareDialogBuilder.
        clickedIndex = findSelectedIndex();
        builder.setSingleChoiceItems(getEntries(), clickedIndex,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        clickedIndex = which;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getDialog() != null && getDialog().isShowing()) {
                                    WarnedListPreference.this.onClick(getDialog(),
                                            DialogInterface.BUTTON_POSITIVE);
                                    getDialog().dismiss();
                                }
                            }
                        }, 10);
                    }
                });
        return;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Skipped while state is being saved, and before any dialog was built, because builder is
        // still null then.
        if (!dialogSaving && builder != null) {
            updateDialogSelection();
        }
        return;
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    private class DestroyListenerHandler implements InvocationHandler {

        @Override
        public Object invoke(Object object, Method method, Object[] param) {
            try {
                // Only onActivityDestroy calls that carry arguments close the dialog. Every other
                // method call returns null.
                if (param != null && method.getName().equals("onActivityDestroy")) {
                    dismissDialog();
                }
            } catch (Exception e) {
                Log.e(TAG, "ProxyTranslucentHandler invoke:" + e);
            }
            return null;
        }

    }

    private Object createDestroyListenerProxy(Class<?> activityClass) {
        Class[] interfaces = new Class[]{
                activityClass
        };
        // The proxy implements the given interface and uses that interface's class loader.
        return Proxy.newProxyInstance(activityClass.getClassLoader(), interfaces,
                new DestroyListenerHandler());
    }

    @SuppressWarnings("unchecked")
    private void registerDestroyListener() {
        // Failures are only printed, so the dialog still opens when the hidden API is not
        // available.
        try {
            Object listener = createDestroyListenerProxy(dismissListenerClass);
            registerDestroyListenerMethod.invoke(getPreferenceManager(), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void unregisterDestroyListener() {
        try {
            Object listener = createDestroyListenerProxy(dismissListenerClass);
            unregisterDestroyListenerMethod.invoke(getPreferenceManager(), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
