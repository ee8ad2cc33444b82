/*
 * Decides whether a host name is itself a public suffix, and finds the registrable domain beneath
 * such suffixes. Plain, wildcard and exception rules are held as key sets. getDomainRoot strips
 * the leftmost label on each step until a rule matches, and matches treats a null root as a suffix
 * hit.
 */
package app.domain;

import java.net.IDN;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DomainSuffixMatcher {
    private final Map rules;
    private final Map exceptionRules;

    /**
     * A null element in either collection makes ConcurrentHashMap.put throw. A null exception
     * collection leaves exception rules unset, so that check is skipped.
     */
    public DomainSuffixMatcher(Collection<String> collection, Collection<String> exceptionCollection) {
        java.util.Objects.requireNonNull(collection, "Domain suffix rules may not be null");
        this.rules = new ConcurrentHashMap(collection.size());
        for (String rule : collection) {
            this.rules.put(rule, rule);
        }
        if (exceptionCollection != null) {
            this.exceptionRules = new ConcurrentHashMap(exceptionCollection.size());
            for (String exceptionRule : exceptionCollection) {
                this.exceptionRules.put(exceptionRule, exceptionRule);
            }
            return;
        }
        this.exceptionRules = null;
    }

    public String getDomainRoot(String domain) {
        if (domain == null) {
            return null;
        }
        if (domain.startsWith(".")) {
            return null;
        }
        String lowerCase = domain.toLowerCase(Locale.ROOT);
        String domainRoot = null;
        // Walk up the labels until a suffix rule (or an exception) matches
        while (lowerCase != null) {
            Map map = this.exceptionRules;
            // A match here returns the current name itself, so it counts as a registrable domain
            // rather than a suffix.
            if (map != null && map.containsKey(IDN.toUnicode(lowerCase))) {
                return lowerCase;
            }
            // Lookups use the lowercased Unicode form, so rules must be stored lowercase and in
            // Unicode to match.
            if (this.rules.containsKey(IDN.toUnicode(lowerCase))) {
                return domainRoot;
            }
            int dotIndex = lowerCase.indexOf(46);
            String parent = dotIndex != -1 ? lowerCase.substring(dotIndex + 1) : null;
            // Wildcard rule covering every direct child of the parent domain
            if (parent != null && this.rules.containsKey("*." + IDN.toUnicode(parent))) {
                // For example, foo.co.uk with rule *.uk returns foo.co.uk when the walk reaches
                // co.uk.
                return domainRoot;
            }
            // A single-label name never becomes the root. With no matching rule, the result is the
            // last two labels, e.g. a.b for x.a.b.
            if (dotIndex != -1) {
                domainRoot = lowerCase;
            }
            lowerCase = parent;
        }
        return domainRoot;
    }

    /**
     * Strips one leading dot first, so .com is tested as com; true means the name is itself a
     * suffix.
     */
    public boolean matches(String domain) {
        if (domain == null) {
            return false;
        }
        if (domain.startsWith(".")) {
            domain = domain.substring(1);
        }
        return getDomainRoot(domain) == null;
    }
}
