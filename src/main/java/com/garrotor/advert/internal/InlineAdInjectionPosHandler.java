package com.garrotor.advert.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds where in an article's HTML an inline ad goes: after the paragraph that ends nearest the
 * given percentage of the body's text.
 */
public class InlineAdInjectionPosHandler {

    private static final Pattern PARAGRAPH_END = Pattern.compile("</p\\s*>", Pattern.CASE_INSENSITIVE);

    private final String html;

    public InlineAdInjectionPosHandler(String html) {
        this.html = html;
    }

    /** The position just after the closing tag of that paragraph, or -1 when there is none. */
    public int getInjectionPositionForPercentage(int percentage) {
        if (html == null) {
            return -1;
        }
        List<Integer> ends = new ArrayList<>();
        Matcher matcher = PARAGRAPH_END.matcher(html);
        while (matcher.find()) {
            ends.add(matcher.end());
        }
        if (ends.isEmpty()) {
            return -1;
        }
        int target = html.length() * Math.max(0, Math.min(100, percentage)) / 100;
        int best = ends.get(0);
        for (int end : ends) {
            if (Math.abs(end - target) < Math.abs(best - target)) {
                best = end;
            }
        }
        return best;
    }
}
