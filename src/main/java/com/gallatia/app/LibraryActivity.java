package com.gallatia.app;

import android.app.Activity;

// PLACEHOLDER: to be written
public class LibraryActivity extends Activity {}
