package jp.co.melvinor.library;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
