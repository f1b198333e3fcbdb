/*
 * Probes Android text-to-speech support. checkAvailability starts a throwaway engine, tests
 * whether a locale or its bare language is available and, from Lollipop on, whether its voice data
 * is installed, then turns the outcome into an AvailabilityResult with a message and an optional
 * intent for the user. findBestEngine walks the installed engines one at a time through chained
 * init callbacks and keeps the best-scoring one for the locale. A static one-permit semaphore lets
 * only one availability check run at a time, and a lazily created static instance answers
 * engine-list and default-engine queries.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.renroren.util.Logger;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class TtsHelper {
	/**
	 * tryAcquire drops a concurrent checkAvailability call without ever invoking its callback; the
	 * permit is released in onInit's finally block.
	 */
	private static final Semaphore ttsLock = new Semaphore(1);
	/**
	 * Static so the init callback can reach it; it is assigned only after the constructor returns,
	 * so onInit treats a null value as an engine error.
	 */
	private static TextToSpeech checkTts = null;
	private static TextToSpeech defaultTts;

	public static class LocaleAvailability {
		public final Locale locale;
		/**
		 * A TextToSpeech LANG_* code; negative values mean unsupported.
		 */
		public final int availability;

		public LocaleAvailability(Locale locale, int availability) {
			this.locale = locale; this.availability = availability;
		}

		public String toString() {
			return locale + ", " + availability;
		}
	}

	public static class AvailabilityResult {
		public AvailabilityResult(int error, String message, Intent marketIntent) {
			code = error;
			this.message = message;
			this.marketIntent = marketIntent;
		}

		/**
		 * A TextToSpeech status code, or -1000 for an unrecognised internal error.
		 */
		public final int code;
		public final String message;
		public final Intent marketIntent;
	}

	/**
	 * Tries the full locale first; if that is negative it retries the bare language, e.g. en_GB
	 * then en, and keeps the fallback only when it is non-negative. A null engine or locale yields
	 * LANG_NOT_SUPPORTED.
	 */
	public static LocaleAvailability checkLanguage(TextToSpeech tts, Locale locale) {
		LocaleAvailability ret;

		if (tts != null && locale != null) {
			ret = new LocaleAvailability(locale, tts.isLanguageAvailable(locale));
			if (ret.availability < 0 && locale.getLanguage() != null) {
				Locale language = new Locale(locale.getLanguage());
				int avail = tts.isLanguageAvailable(language);
				if (avail >= 0)
					ret = new LocaleAvailability(language, avail);
			}
		} else {
			ret = new LocaleAvailability(locale, TextToSpeech.LANG_NOT_SUPPORTED);
		}

		return ret;
	}

	public interface Callback<E> {
		void onResult(E result);
	}

	public static void checkAvailability(
			final Context context, final Locale locale, final String versionId,
			final Callback<AvailabilityResult> callback) {
		if (!ttsLock.tryAcquire())
			return;

		checkTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// -2 means a language problem, -1 an engine problem and 0 success; buildResult
				// maps these to user-facing results.
				int error = -2;

				try {
					if (checkTts == null || status != TextToSpeech.SUCCESS || checkTts.getEngines().isEmpty()) {
						error = -1;
					} else {
						Diagnostics.DebugLog.logDebug("TTS", "Check language support: " + locale + " (" + versionId + ")");

						LocaleAvailability langStatus = checkLanguage(checkTts, locale);
						Diagnostics.DebugLog.logDebug("TTS", "Language checked: " + langStatus);

						// Leaves error at -2, which is reported as a language problem.
						if (langStatus.availability < 0) {
							Diagnostics.DebugLog.logDebug("TTS", "Language not supported: " + langStatus);
						} else {
							// Here we have the chance to check more error conditions,
							// e.g. if TTS engine is installed properly
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								try {
									int res = checkTts.setLanguage(langStatus.locale);
									if (res < 0) {
										Diagnostics.DebugLog.logDebug("TTS", "Language not supported? " + langStatus.locale + ", " + res);
									} else {
										Voice voice = checkTts.getVoice();
										if (voice != null) {
											// A voice flagged as not installed keeps error at -2,
											// sending the user to TTS settings.
											if (voice.getFeatures().contains("notInstalled")) {
												Diagnostics.DebugLog.logDebug("TTS", "Language not installed: " + langStatus.locale);
											} else {
												error = 0;
											}
										} else {
											Diagnostics.DebugLog.logDebug("TTS", "getVoice() = null");
										}
									}
								} catch (Exception e) {
									Diagnostics.DebugLog.logDebug("TTS", "Exception checking availability: " + langStatus);
									Diagnostics.logException(e);
								}
							} else {
								// Below Lollipop there is no voice API, so availability alone
								// counts as success.
								error = 0;
							}
						}
					}
				} catch (Exception e) {
					error = -1;
				} finally {
					// Runs on every path: the probe engine is shut down, the callback gets a
					// result, and the permit is released last so the next check can start.
					if (checkTts != null) {
						try {
							checkTts.shutdown();
						} catch (Exception e) {
							// ignore
						}
						checkTts = null;
					}

					if (error != 0) {
						Diagnostics.logException(new RuntimeException("TTS availability error: locale=" + locale + ", error=" + error));
					}

					AvailabilityResult result = buildResult(context, locale, error);

					if (callback != null) {
						callback.onResult(result);
					}

					ttsLock.release();
				}
			}
		}, versionId);
	}

	/**
	 * Holds the state of one sequential search: the engine list, the next index, the probe engine
	 * currently initialising and the best match so far.
	 */
	private static class EngineSearch {
		private Context context;
		private List<TextToSpeech.EngineInfo> engines;
		private int engineIndex;
		private Locale locale;
		private TextToSpeech tts;
		private Callback<EngineSearch> callback;

		private String bestEngine;
		private int bestAvailability;

		public EngineSearch(Context context, Locale locale) {
			this.context = context;
			this.locale = locale;
			engines = TtsHelper.getEngines(context);
		}

		private void checkNextEngine() {
			// After the last engine the callback runs; bestEngine stays null if no engine
			// qualified.
			if (engineIndex >= engines.size()) {
				Logger.logVerbose("TTS", String.format("Best engine for %s: %s (%d)", locale.toString(), bestEngine, bestAvailability));
				callback.onResult(this);
				return;
			}

			// The index is advanced before probing so the recursive call moves to the next engine.
			final String engine = engines.get(engineIndex++).name;
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					try {
						if (status == TextToSpeech.SUCCESS && tts != null) {
							int availability = checkLanguage(tts, locale).availability;
							Logger.logVerbose("TTS", engine + ": availability=" + availability);

							if (availability >= 0) {
								int installed = getInstallStatus(locale);
								Logger.logVerbose("TTS", engine + ": installedStatus=" + installed);
								// Install status 1 (unknown) and 2 (installed) are accepted, 0
								// (not installed) is rejected.
								if (installed > 0) {
									// How to compare the different installation status? We first compare
									//  availability, if it's the same we prefer the default. If it's not the default
									//  then we keep the one found first
									boolean isBest = false;
									// bestAvailability starts at -1, so the first qualifying
									// engine always wins; on a tie a later engine replaces it only
									// if it is the system default, e.g. A and B both at 1 with B
									// default ends with B.
									if (availability > bestAvailability) {
										isBest = true;
									} else if (availability == bestAvailability && !bestEngine.equals(tts.getDefaultEngine())) {
										if (engine.equals(tts.getDefaultEngine())) {
											isBest = true;
										}
									}

									if (isBest) {
										bestEngine = engine;
										bestAvailability = availability;
									}
								}
							}
						}
					} catch (Exception e) {
						// ignore
					} finally {
						if (tts != null) {
							try {
								tts.shutdown();
							} catch (Exception ex) {
								// ignore
							}
							tts = null;
						}
					}
					// The next probe starts only after this one is shut down, so engines are
					// checked strictly one after another.
					checkNextEngine();
				}
			}, engine);
		}

		/**
		 * Returns 0 when the voice is flagged not installed, 2 when it is installed, and 1 when
		 * this cannot be told; it uses the current probe, so it must run before that probe is shut
		 * down.
		 */
		private int getInstallStatus(Locale locale) {
			int ret = 1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					int res = tts.setLanguage(locale);
					if (res >= 0) {
						Voice voice = tts.getVoice();
						if (voice != null) {
							if (voice.getFeatures().contains("notInstalled")) {
								ret = 0;
							} else {
								ret = 2;
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// ignore error
				}
			}
			return ret;
		}

		/**
		 * Resets the search state so the same object can search again.
		 */
		public void search(Callback<EngineSearch> callback) {
			engineIndex = 0;
			this.callback = callback;
			bestEngine = null;
			bestAvailability = -1;
			Logger.logVerbose("TTS", "Searching engine for " + locale);
			checkNextEngine();
		}
	}

	/**
	 * The callback receives null when no engine qualified.
	 */
	public static void findBestEngine(Context context, Locale locale, final Callback<String> callback) {
		EngineSearch engineSearch = new EngineSearch(context, locale);
		engineSearch.search(new Callback<EngineSearch>() {
			@Override
			public void onResult(EngineSearch result) {
				callback.onResult(result.bestEngine);
			}
		});
	}

	private static AvailabilityResult buildResult(Context context, Locale locale, int error) {
		switch (error) {
			case -1:
				AnalyticsEvents.logAnalyticsEvent(context, "tts_err_engine");
				return new AvailabilityResult(TextToSpeech.ERROR, context.getString(R.string.tts_engine_error_message), getMarketIntent(context));

			// A null locale falls back to the default locale so the message can show a language
			// name.
			case -2:
				AnalyticsEvents.logAnalyticsEvent(context, "tts_err_language");
				if (locale == null)
					locale = Locale.getDefault();
				return new AvailabilityResult(TextToSpeech.LANG_NOT_SUPPORTED, context.getString(R.string.tts_language_error_message, locale.getDisplayName()), getSettingsIntent(context));

			case 0:
				return new AvailabilityResult(TextToSpeech.SUCCESS, context.getString(R.string.tts_ok_message), null);

			// Any other code becomes -1000 with a generic message and no intent.
			default:
				return new AvailabilityResult(-1000, context.getString(R.string.tts_unknown_error_message), null);
		}
	}

	public static String getDefaultEngine(Context context) {
		return getTts(context).getDefaultEngine();
	}

	/**
	 * The init callback is ignored, so queries may reach the engine before it has finished
	 * initialising.
	 */
	private static TextToSpeech getTts(Context context) {
		if (defaultTts == null) {
			defaultTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// Nothing to do
				}
			});
		}
		return defaultTts;
	}

	public static List<TextToSpeech.EngineInfo> getEngines(Context context) {
		return getTts(context).getEngines();
	}

	/**
	 * From Lollipop the current voice's locale is preferred; if that throws, for example because
	 * there is no voice, the engine's language is used instead.
	 */
	public static Locale getCurrentLocale(TextToSpeech tts) {
		if (tts != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					return tts.getVoice().getLocale();
				} catch (Exception e) {
					// ignore, see below
				}
			}
			try {
				return tts.getLanguage();
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	private static Intent getMarketIntent(Context context) {
		Intent ret = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.tts"));
		// Falls back to a web link when no app handles the store link.
		if (ret.resolveActivity(context.getPackageManager()) == null) {
			ret = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.tts"));
		}
		// NEW_TASK lets the intent be started from a non-activity context.
		ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return ret;
	}

	private static Intent getSettingsIntent(Context context) {
		Intent ret = new Intent("com.android.settings.TTS_SETTINGS");
		ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return ret;
	}

	/**
	 * Falls back to the bare language when the full locale is rejected; any exception, including a
	 * null engine or locale, yields LANG_NOT_SUPPORTED.
	 */
	public static int setLanguageSafe(TextToSpeech tts, Locale locale) {
		int ret;

		try {
			ret = tts.setLanguage(locale);
			if (ret < 0) {
				// Try generic language (i.e. without region)
				locale = new Locale(locale.getLanguage());
				ret = tts.setLanguage(locale);
			}
		} catch (Exception e) {
			ret = TextToSpeech.LANG_NOT_SUPPORTED;
		}

		return ret;
	}

}
