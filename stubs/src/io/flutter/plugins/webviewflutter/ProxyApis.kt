// Stand-in for webview_flutter's proxy API classes; the R8-made statics taking a Result are reply callbacks.
package io.flutter.plugins.webviewflutter

import android.view.View
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import insets.InsetsCompat

class JavaScriptChannel {
    companion object {
        fun a(channel: JavaScriptChannel, message: String) {}
        fun b(r: Result<*>) {}
    }
}

class ViewProxyApi {
    companion object {
        fun c(view: View?, insets: InsetsCompat?): InsetsCompat? = insets
    }
}

class DownloadListenerProxyApi {
    class DownloadListenerImpl {
        companion object {
            fun a(r: Result<*>) {}
        }
    }
}

class WebViewProxyApi {
    class WebViewPlatformView {
        companion object {
            fun a(r: Result<*>) {}
        }
    }
}

class WebChromeClientProxyApi {
    class WebChromeClientImpl {
        companion object {
            fun a(r: Result<*>) {}
            fun b(r: Result<*>) {}
            fun d(r: Result<*>) {}
            fun e(r: Result<*>) {}
            fun f(r: Result<*>) {}
            fun g(r: Result<*>) {}
            fun h(r: Result<*>) {}
        }
    }
}

class WebViewClientProxyApi {
    class WebViewClientImpl {
        companion object {
            fun e(client: WebViewClientImpl, view: WebView, request: WebResourceRequest) {}
            fun s(client: WebViewClientImpl, view: WebView, request: ClientCertRequest) {}
            fun a(r: Result<*>) {}
            fun c(r: Result<*>) {}
            fun d(r: Result<*>) {}
            fun g(r: Result<*>) {}
            fun o(r: Result<*>) {}
            fun p(r: Result<*>) {}
            fun q(r: Result<*>) {}
            fun r(r: Result<*>) {}
            fun t(r: Result<*>) {}
            fun w(r: Result<*>) {}
            fun x(r: Result<*>) {}
            fun y(r: Result<*>) {}
            fun A(r: Result<*>) {}
            fun B(r: Result<*>) {}
        }
    }
}
