/*
 * Turns an HTML string into styled text whose links open the app's own web screen instead of the
 * default URL handler. toClickableText parses the HTML and then swaps each URLSpan for a
 * ClickableUrlSpan over the same range with the same flags. The new spans only react to taps when
 * the TextView uses a LinkMovementMethod, which ProtocolDialog sets.
 */
package com.dorsalio.app.dialog;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import app.util.Logger;

import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.ui.WebActivity;

public class LinkSpanHelper {
    public SpannableStringBuilder toClickableText(BaseActivity activity, String htmlText) {
        Spanned spanned = Html.fromHtml(htmlText);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);

        URLSpan[] spans = builder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // The new span is set before the old one is removed, so the old span's start, end and
            // flags can still be read from the builder.
            builder.setSpan(new ClickableUrlSpan(span.getURL(),activity), builder.getSpanStart(span), builder.getSpanEnd(span), builder.getSpanFlags(span));
            builder.removeSpan(span);
        }
        return builder;
    }


    private static class ClickableUrlSpan extends ClickableSpan {

        private String url;
        private BaseActivity activity;
        ClickableUrlSpan(String url,BaseActivity activity) {
            this.url = url;
            this.activity=activity;
        }

        @Override
        public void onClick(View view) {
            Logger.log("tag","url:"+url);
            WebActivity.launch(activity,"",url,0,0,0);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#EC4B4B"));
            ds.setUnderlineText(false);
        }
    }
}
