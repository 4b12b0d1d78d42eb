/*
 * Shows the web page named by the fragment's "url" argument under a progress dialog. onViewCreated
 * shows the dialog, ties its dismissal to the view's destruction and starts the load. It then
 * installs a WebViewClient whose page-start and page-finish callbacks reopen and close that same
 * dialog, so every navigation inside the WebView shows progress again. The dialog is a local
 * captured by both the observer and the client, not a field.
 */
package com.evdavik.recipe.ui.webview

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProviders
import com.evdavik.recipe.R

class WebViewFragment : Fragment() {

    companion object {
        /**
         * Returns a fragment with no arguments, so the "url" argument that onViewCreated reads
         * must be supplied separately.
         */
        fun newInstance() = WebViewFragment()
    }

    private lateinit var webViewViewModel: WebViewViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.web_view_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shown at once so the user sees progress before the first page callback arrives; the
        // client below dismisses it on page finish.
        val progressDialog = ProgressDialog(requireContext()).apply {
            setMessage("Loading...")
        }
        progressDialog.show()
        // Released with the view, so leaving before the page finishes leaks no dialog window
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) progressDialog.dismiss()
        })
        webViewViewModel = ViewModelProviders.of(this).get(WebViewViewModel::class.java)
        // Null when there are no arguments or no "url" key.
        val url = arguments?.getString("url")
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
        val webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Skips show() while the dialog from onViewCreated is still up for the first page.
                if (!progressDialog.isShowing)
                    progressDialog.show()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (progressDialog.isShowing)
                    progressDialog.dismiss()
                super.onPageFinished(view, url)
            }
        }
        requireView().findViewById<WebView>(R.id.webView).setWebViewClient(webViewClient)
        // Pages that declare no charset are decoded as UTF-8.
        requireView().findViewById<WebView>(R.id.webView).settings.defaultTextEncodingName = "utf-8"
    }

}
