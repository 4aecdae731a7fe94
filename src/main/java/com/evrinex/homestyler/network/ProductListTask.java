package com.evrinex.homestyler.network;

import android.app.Activity;

import com.evrinex.homestyler.callbacks.ResultListener;

import java.util.concurrent.Executor;

/**
 * The JSON POST of PostJsonEntityTask to the product catalog, reporting under "Update product
 * list".
 */
public class ProductListTask extends PostJsonEntityTask {

	public ProductListTask(ResultListener l, Activity a) {
		super(l, a);
	}

	@Override
	public void executeOn(Executor executor, String... args) {
		// Needs at least two arguments, else this throws; only the first two are passed on,
		// followed by the fixed tag.
		super.executeOn(executor, args[0], args[1], "Update product list");
	}
}
