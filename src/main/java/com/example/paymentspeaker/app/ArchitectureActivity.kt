/*
 * Reads the bundled markdown (or a short fallback text), wraps it in an HTML page built by page(),
 * and loads that page into a WebView that fills the screen. The page's own script then renders the
 * markdown and any diagrams in the browser. setContentView runs before the load, and every link
 * the page opens is sent out through an intent instead of loading in place.
 */
package com.example.paymentspeaker.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Shows ARCHITECTURE.md from the app's own assets: the notes and the diagrams as pictures.
 *
 * Marked and Mermaid come from a CDN, so the diagrams and formatting appear only with internet.
 * Offline, the plain file still appears.
 */
class ArchitectureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure to open or read the asset, such as a missing file, swaps in fallback
        // markdown, so the page always has text to render.
        val md = try {
            assets.open("ARCHITECTURE.md").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            "# Not included\n\nThe architecture file was not built into this app."
        }

        val web = WebView(this).apply {
            fitsSystemWindows = true
            settings.javaScriptEnabled = true  // marked and mermaid run here
        }
        // Every navigation the rendered page attempts, such as tapping a link, goes to an
        // ACTION_VIEW intent; returning true keeps the WebView on the generated page.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                startActivity(Intent(Intent.ACTION_VIEW, req.url)); return true
            }
        }
        setContentView(web)
        // The https base URL gives the inline page an origin that relative links resolve against;
        // the HTML comes from the string, not from that address.
        web.loadDataWithBaseURL("https://docs.example/", page(md), "text/html", "utf-8", null)
    }

    // The markdown is passed through JSON, with "</" escaped, so it cannot break out of the script it sits in.
    private fun page(md: String): String {
        // Worked example: the markdown a"</script> becomes the JavaScript literal "a\"<\/script>";
        // JavaScript reads <\/ as </, but the HTML parser no longer sees a closing script tag.
        val json = JSONObject.quote(md).replace("</", "<\\/")
        // The script's order matters: marked renders first, then each code block marked as mermaid
        // is replaced by a div that mermaid draws. If mermaid is absent, a note is added and the
        // diagram text stays visible. If marked is absent, the raw markdown is put into a pre
        // element through textContent, so it is shown as text and never parsed as HTML.
        return """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>
body { font-family: sans-serif; margin: 0; padding: 16px; color: #0F172A; background: #F4F5F9; line-height: 1.5; font-size: 15px; }
h1 { font-size: 22px; color: #5B3FE0; margin-top: 4px; }
h2 { font-size: 18px; margin-top: 28px; }
table { border-collapse: collapse; display: block; overflow-x: auto; font-size: 13px; }
th, td { border: 1px solid #E7E9F2; padding: 6px 8px; text-align: left; vertical-align: top; }
th { background: #EEF0FB; }
code { background: #EEF0FB; padding: 1px 4px; border-radius: 4px; font-size: 12px; }
.mermaid { background: #fff; border-radius: 14px; padding: 8px; overflow-x: auto; margin: 12px 0; }
.note { background: #FEF3C7; color: #92400E; padding: 10px 12px; border-radius: 12px; }
pre { white-space: pre-wrap; }
</style></head><body><div id="doc">Loading…</div>
<script src="https://cdn.jsdelivr.net/npm/marked@12.0.2/marked.min.js"></script>
<script src="https://cdn.jsdelivr.net/npm/mermaid@10.9.1/dist/mermaid.min.js"></script>
<script>
const md = $json;
const doc = document.getElementById('doc');
if (window.marked) {
  doc.innerHTML = marked.parse(md);
  document.querySelectorAll('code.language-mermaid').forEach(function (c) {
    const d = document.createElement('div'); d.className = 'mermaid'; d.textContent = c.textContent;
    c.parentElement.replaceWith(d);
  });
  if (window.mermaid) {
    // Full size and scrollable sideways: shrunk to the phone's width the labels are too small to read.
    mermaid.initialize({ startOnLoad: false, theme: 'default', flowchart: { useMaxWidth: false }, sequence: { useMaxWidth: false } });
    mermaid.run();
  } else {
    doc.insertAdjacentHTML('afterbegin', '<p class="note">The diagrams need internet. Showing their text.</p>');
  }
} else {
  doc.innerHTML = '<p class="note">Needs internet to show this page nicely. Plain text below.</p><pre></pre>';
  doc.querySelector('pre').textContent = md;
}
</script></body></html>"""
    }
}
