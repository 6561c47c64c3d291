/*
 * One WebViewClient serves two hosts, chosen by kind: 0 drives the BrowserActivity's main WebView
 * and 1 drives a WebViewController. When a page finishes, kind 0 schedules a handler message,
 * refreshes the navigation buttons and runs configured and decoded JavaScript. Kind 1 instead
 * swaps the progress bar for the page and sets the title. URL overrides are routed by scheme: kind
 * 0 uses AppConfig.inAppUrlKeywords to choose between in-app and external browsing, while kind 1
 * hands matching schemes to the system through an Intent and otherwise starts the progress
 * animation.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;

import app.bootstrap.BrowserActivity;
import app.bootstrap.StringDecoder;
import app.config.AppConfig;
import app.web.WebViewController;

/**
 * 按 kind 区分用途的 WebViewClient：0 服务于 BrowserActivity，1 服务于 WebViewController。
 */
public final class PageClient extends WebViewClient {
	public static String blank() {
		return "";
	}
	public static void ignore(String first, String second) {
	}
	/**
	 * Selects the branch in each callback; target's runtime type must match it, BrowserActivity
	 * for 0 and WebViewController for 1, or the casts throw ClassCastException.
	 */
	public final int kind;
	public final Object target;

	public PageClient(int kind, Object target) {
		this.kind = kind;
		this.target = target;
		blank();
	}

	/**
	 * Uses the same Base64-decode, split and keep-second-piece steps as
	 * EnterKeyListener.decodeText, and returns the input unchanged when any of those steps throws.
	 */
	public static String decodeScript(String encoded) {
		try {
			android.os.SystemClock.uptimeMillis();
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);
			Collections.emptyList();
			String b64Decoded = new String(data);
			blank();
			ignore("", "");
			String[] parts = b64Decoded.split("");
			Thread.yield();
			encoded = parts[1];
		} catch (Exception e) {
			blank();
			return encoded;
		}
		android.view.ViewConfiguration.getPressedStateDuration();
		blank();
		android.os.SystemClock.elapsedRealtime();
		blank();
		ignore("'", "'");
		encoded = encoded.replace("\\'", "'");
		java.util.concurrent.TimeUnit.values();
		blank();
		ignore("", "");
		blank();
		Thread.currentThread();
		encoded = encoded.replace("", "\n");
		Collections.emptyList();
		blank();
		ignore("", "");
		blank();
		ignore("", "");
		encoded = encoded.replace("", "");
		android.view.ViewConfiguration.getPressedStateDuration();
		blank();
		return encoded;
	}

	@Override public final void onLoadResource(WebView view, String url) {
		switch (kind) {
			case 1:
				super.onLoadResource(view, url);
				blank();
				break;
			default:
				super.onLoadResource(view, url);
				blank();
				break;
		}
	}

	@Override public final void onPageFinished(WebView view, String url) {
		switch (this.kind) {
			case 0: {
				super.onPageFinished(view, url);
				final BrowserActivity self = (BrowserActivity) this.target;
				// Posts message 0 to the activity's handler 5000 ms after every finished load, so
				// repeated loads queue repeated messages.
				self.handler.sendEmptyMessageDelayed(0, 5000L);
				// Build.VERSION.SDK is the API level as a string, so it is parsed before comparing
				// with JELLY_BEAN (16).
				if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN) {
					self.updateNavButtons();
				}
				// An empty injectedJs string skips this call entirely.
				if (!"".equals(AppConfig.injectedJs)) {
					self.systemWebView.evaluateJavascript(AppConfig.injectedJs, null);
				}
				if (!AppConfig.defaultScriptDisabled) {
					self.systemWebView.evaluateJavascript(StringDecoder.decodeString(decodeScript("")), null);
				}
				String injected = StringDecoder.decodeString(decodeScript(""));
				blank();
				String extra = AppConfig.extraScriptEnabled
						? StringDecoder.decodeString(decodeScript("")) : "";
				blank();
				// Concatenates injected, then extra (empty when extraScriptEnabled is false), then
				// one more decoded part, and runs them as a single script with no result callback.
				self.systemWebView.evaluateJavascript(
						new StringBuilder(injected)
								.append(extra)
								.append(StringDecoder.decodeString(decodeScript("")))
								.toString(), null);
				break;
			}
			default: {
				WebViewController self = (WebViewController) this.target;
				// The page becomes visible only once loading has finished; the activity null check
				// lets a controller work without an attached activity.
				self.progressBar.setVisibility(View.GONE);
				self.webView.setVisibility(View.VISIBLE);
				if (self.activity != null) {
					self.activity.setPageTitle(view.getTitle());
				}
				super.onPageFinished(view, url);
				blank();
				break;
			}
		}
	}

	@Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		switch (kind) {
			case 1:
				WebViewController self = (WebViewController) this.target;
				if (self.activity != null) {
					// Shows the URL as the title until onPageFinished replaces it with the page's
					// own title.
					self.activity.setPageTitle(url);
				}
				blank();
				break;
			default:
				super.onPageStarted(view, url, favicon);
				blank();
				break;
		}
	}

	@Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		switch (kind) {
			case 1:
				super.onReceivedError(view, errorCode, description, failingUrl);
				blank();
				break;
			default:
				super.onReceivedError(view, errorCode, description, failingUrl);
				blank();
				break;
		}
	}

	@Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		switch (kind) {
			case 1:
				// 证书校验失败时不继续加载
				handler.cancel();
				blank();
				break;
			default:
				// Kind 0 leaves the decision to the base WebViewClient, while kind 1 always
				// cancels the load.
				super.onReceivedSslError(view, handler, error);
				blank();
				break;
		}
	}

	@Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		switch (kind) {
			case 1:
				blank();
				// Returning null makes the WebView fetch every resource itself.
				return null;
			default:
				WebResourceResponse r = super.shouldInterceptRequest(view, url);
				blank();
				return r;
		}
	}

	@Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		switch (kind) {
			case 1:
				// Forwards the request-based overload to the String overload, so kind 1 routes
				// URLs the same way on every API level.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			default:
				return super.shouldOverrideUrlLoading(view, request);
		}
	}

	@Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		switch (this.kind) {
			case 0: {
				BrowserActivity self = (BrowserActivity) this.target;
				boolean override;
				if (BrowserActivity.startsWithAllowedScheme(self, url.toLowerCase())) {
					// 列表非空时，未命中任一关键词的 URL 交给外部浏览器打开
					boolean external = !AppConfig.inAppUrlKeywords.equals("");
					if (external) {
						boolean keywordMatched = false;
						// Entries are matched case-insensitively as substrings and are not
						// trimmed, so a space after a comma becomes part of the keyword.
						for (String s : AppConfig.inAppUrlKeywords.split(",")) {
							if (url.toLowerCase().contains(s.toLowerCase())) {
								keywordMatched = true;
								break;
							}
						}
						if (!keywordMatched) {
							BrowserActivity.openInExternalBrowser(self.context, url);
							override = true;
						} else {
							// 命中关键词 → WebView 内加载
							override = false;
						}
					} else {
						// 列表为空，一律交给 WebView 加载
						override = false;
					}
				} else {
					// 其余 scheme 交系统处理
					BrowserActivity.launchIntentUri(self, url);
					override = true;
				}
				return override;
			}
			default: {
				WebViewController self = (WebViewController) this.target;
				Uri uri = null;
				boolean handOff;
				boolean matchesFirst = false;
				// Any exception while checking or parsing, such as from Uri.parse, leaves handOff
				// false, so the URL loads in the WebView.
				try {
					// 这几类地址以及无 scheme 的地址留在 WebView 内加载
					handOff = !url.startsWith(StringDecoder.decodeString(decodeScript("")))
							&& !url.startsWith(StringDecoder.decodeString(decodeScript("")))
							&& !url.startsWith("ftp");
					if (handOff) {
						uri = Uri.parse(url);
						// A URL with no scheme is never handed off.
						handOff = !TextUtils.isEmpty(uri.getScheme());
					}
					if (handOff) {
						matchesFirst = url.startsWith(StringDecoder.decodeString(decodeScript("")));
					}
				} catch (Exception e) {
					handOff = false;
				}
				if (handOff) {
					String prefix = StringDecoder.decodeString(decodeScript(""));
					try {
						if (matchesFirst
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith("")
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))
								|| url.startsWith(prefix)
								|| url.startsWith(StringDecoder.decodeString(decodeScript("")))) {
							// 外部 scheme 交给系统处理
							Intent intent = new Intent(StringDecoder.decodeString(decodeScript("")), uri);
							self.context.startActivity(intent);
						}
						// Returns true after the Intent is attempted, so the WebView does not load
						// the URL; if creating or starting the Intent throws (for example, when no
						// app handles it), control falls through and the WebView loads it.
						return true;
					} catch (Exception e) {
						// 启动失败时仍由 WebView 加载
					}
				}
				// 开始加载（进度条 0→95 快速爬行）
				self.loadState = 0;
				self.progressBar.setProgress(0);
				self.progressBar.setVisibility(View.VISIBLE);
				self.animateProgress(0, 95, 400);
				// false lets the WebView load the URL itself.
				return false;
			}
		}
	}
}
