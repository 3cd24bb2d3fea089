package jp.co.lanretia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
