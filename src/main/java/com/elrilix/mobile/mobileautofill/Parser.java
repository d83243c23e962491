/*
 * Walks an AssistStructure once per parse call. It collects window titles and web domains, and
 * sorts each autofillable text view into one of four role lists of a fresh Result. parse visits
 * windows in order and recurses depth-first through each view tree. roleOf decides a view's list
 * from its autofill hints first and its input type second. Every list keeps tree order.
 */
package com.elrilix.mobile.mobileautofill;

import android.annotation.TargetApi;
import android.app.assist.AssistStructure;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the screen that asks to be filled: window titles, web domains, and its e-mail, username,
 * other text (username candidates) and password fields, by their autofill hints and input types.
 */
@TargetApi(Build.VERSION_CODES.O)
public class Parser {

    /**
     * Filled only by parse. Each list keeps the order in which nodes were met.
     */
    public static class Result {
        public final List<CharSequence> title = new ArrayList<>();
        public final List<String> webDomain = new ArrayList<>();
        public final List<AutofillId> email = new ArrayList<>();
        public final List<AutofillId> username = new ArrayList<>();
        public final List<AutofillId> usernameCandidate = new ArrayList<>();
        public final List<AutofillId> password = new ArrayList<>();

        /**
         * Builds a new list on each call, in the order email, username, candidates, password, so a
         * caller can change it without touching the Result.
         */
        public Collection<AutofillId> allAutofillIds() {
            List<AutofillId> ids = new ArrayList<>();
            ids.addAll(email);
            ids.addAll(username);
            ids.addAll(usernameCandidate);
            ids.addAll(password);
            return ids;
        }
    }

    private final AssistStructure structure;

    public Parser(AssistStructure structure) {
        this.structure = structure;
    }

    public Result parse() {
        Result result = new Result();
        // Each window adds exactly one title and one root domain, which may be null. Domains of
        // child views follow, so webDomain indexes do not line up with title indexes.
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            AssistStructure.WindowNode window = structure.getWindowNodeAt(i);
            result.title.add(window.getTitle());
            // The window's own web domain comes first (null for an app's window), then those of
            // the pages inside it: in a browser's window the page's domain is at index 1.
            result.webDomain.add(window.getRootViewNode().getWebDomain());
            parseNode(window.getRootViewNode(), result);
        }
        return result;
    }

    private void parseNode(AssistStructure.ViewNode node, Result result) {
        AutofillId id = node.getAutofillId();
        // Only views with an id and text autofill type are sorted, but the loop below still
        // descends into every view.
        if (id != null && node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            List<AutofillId> role = roleOf(node, result);
            if (role != null) {
                role.add(id);
            }
        }
        // A child's domain is recorded here before recursing into it. The root's domain was
        // already added by parse, so each view's domain appears once, in pre-order.
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i).getWebDomain() != null) {
                result.webDomain.add(node.getChildAt(i).getWebDomain());
            }
            parseNode(node.getChildAt(i), result);
        }
    }

    private static List<AutofillId> roleOf(AssistStructure.ViewNode node, Result result) {
        // Hints win over input type. The first hint that matches decides, and within one hint
        // password is tested before email and email before username: "username_or_email" lands in
        // email.
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                String h = hint.toLowerCase();
                if (h.contains("password")) return result.password;
                if (h.contains("email")) return result.email;
                if (h.contains("username")) return result.username;
            }
        }
        // Reached when there are no hints or none matches.
        int type = node.getInputType();
        int variation = type & InputType.TYPE_MASK_VARIATION;
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) return result.password;
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) return result.email;
            // Any other text variation, such as plain text, is only a username candidate.
            return result.usernameCandidate;
        }
        // Number-class fields are kept only when their variation is password.
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) return result.password;
        // Null means the view is not recorded in any list, for example a phone-class field.
        return null;
    }
}
