package ru.fenmerex.app.activities;

import android.app.Activity;

/**
 * Common base of the application's screens.
 */
public abstract class BaseActivity extends Activity
{
}
