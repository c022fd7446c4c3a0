package com.service.common.security;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Base of the program's screens: an AppCompatActivity with shortcuts to its loaders.
 */
public class SecureActivity extends AppCompatActivity {

	/** Starts the loader, or reconnects to it when it already exists. */
	protected Loader initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		return LoaderManager.getInstance(this).initLoader(id, args, callbacks);
	}

	/** Starts the loader again, dropping the results of the one before. */
	protected Loader restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks callbacks) {
		return LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
	}

	protected void destroyLoader(int id) {
		LoaderManager.getInstance(this).destroyLoader(id);
	}
}
