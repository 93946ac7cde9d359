package app.vpn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Builds the Xray JSON configuration for a tunnel config, routing mode and whether geo assets are
 * installed.
 */
public abstract class XrayConfigBuilder {
    /**
     * Each fixed domain is prefixed with "domain:", the Xray form that also matches subdomains.
     * The list is used twice: as the domains answered by the remote DNS servers, and as a rule
     * that sends those domains to proxy.
     */
    public static final ArrayList domainRules;
    /**
     * These ranges are routed to direct only in SMART mode.
     */
    public static final List privateIpRanges;
    /**
     * Each address becomes a remote-dns server restricted to domainRules.
     */
    public static final List dnsServers;

    static {
        Iterable mainDomains = CollectionsKt.listOf(new String[]{"google.com", "google.cn", "google.com.hk", "google.com.tw", "google.co.jp", "google.co.uk", "google.de", "google.fr", "google.ca", "google.com.au", "google.com.sg", "google.co.in", "google.co.kr", "google.co.id", "google.com.br", "youtube.com", "youtu.be", "youtube-nocookie.com", "youtubekids.com", "googlevideo.com", "ytimg.com", "ggpht.com", "gstatic.com", "googleapis.com", "googleusercontent.com", "gvt1.com", "gvt2.com", "gvt3.com", "googleadservices.com", "googlesyndication.com", "doubleclick.net"});
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(mainDomains, 10));
        for (Object domain : mainDomains) {
            entries.add("domain:" + domain);
        }
        domainRules = entries;
        privateIpRanges = CollectionsKt.listOf(new String[]{"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4", "240.0.0.0/4", "::1/128", "fc00::/7", "fe80::/10"});
        dnsServers = CollectionsKt.listOf(new String[]{"1.1.1.1", "8.8.8.8"});
    }

    public static String buildConfig(RealityTunnelConfig config, RoutingMode mode, boolean geoAssetsInstalled) {
        try {
            JSONObject root = new JSONObject();
            root.put("log", new JSONObject().put("loglevel", "warning"));
            // Sniffing with destOverride http, tls and quic lets rules match on the sniffed host
            // name rather than only on the destination IP.
            JSONObject socksIn = new JSONObject().put("tag", "socks-in").put("port", 10808).put("listen", "127.0.0.1").put("protocol", "socks").put("settings", new JSONObject().put("udp", true).put("auth", "noauth")).put("sniffing", new JSONObject().put("enabled", true).put("destOverride", new JSONArray(CollectionsKt.listOf(new String[]{"http", "tls", "quic"}))));
            root.put("inbounds", new JSONArray().put(socksIn));
            JSONObject proxyOut = buildOutbound(config, "proxy");
            JSONObject directOut = new JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", new JSONObject());
            JSONObject blockOut = new JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", new JSONObject());
            JSONObject dnsOut = new JSONObject().put("tag", "dns-out").put("protocol", "dns");
            // Order matters: when no rule matches, Xray sends traffic to the first outbound, so
            // unmatched traffic goes through proxy.
            root.put("outbounds", new JSONArray().put(proxyOut).put(directOut).put(blockOut).put(dnsOut));
            boolean isSmart = mode == RoutingMode.SMART;
            boolean useChinaRules = isSmart && geoAssetsInstalled;
            JSONArray dnsServerArr = new JSONArray();
            Iterator it = dnsServers.iterator();
            int i = 0;
            while (it.hasNext()) {
                Object server = it.next();
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                dnsServerArr.put(new JSONObject().put("address", server).put("domains", new JSONArray(domainRules)).put("tag", "remote-dns").put("finalQuery", i == CollectionsKt.getLastIndex(dnsServers)));
                i++;
            }
            // The extra resolver is added only in SMART mode with geo assets installed. It answers
            // geosite:cn names and is skipped for fallback.
            if (useChinaRules) {
                dnsServerArr.put(new JSONObject().put("address", "223.5.5.5").put("domains", new JSONArray(CollectionsKt.listOf("geosite:cn"))).put("expectIPs", new JSONArray(CollectionsKt.listOf("geoip:cn"))).put("skipFallback", true));
            }
            root.put("dns", new JSONObject().put("servers", dnsServerArr).put("serveStale", false));
            // Rules are tried in order and the first match wins. Port 53 from the SOCKS inbound
            // goes to the DNS outbound, queries issued by the remote-dns servers go through proxy,
            // and the fixed domains then go through proxy.
            JSONArray rules = new JSONArray();
            rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("socks-in"))).put("port", "53").put("outboundTag", "dns-out"));
            rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("remote-dns"))).put("outboundTag", "proxy"));
            rules.put(new JSONObject().put("type", "field").put("domain", new JSONArray(domainRules)).put("outboundTag", "proxy"));
            if (isSmart) {
                rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray(privateIpRanges)).put("outboundTag", "direct"));
            }
            if (useChinaRules) {
                rules.put(new JSONObject().put("type", "field").put("domain", new JSONArray(CollectionsKt.listOf("geosite:cn"))).put("outboundTag", "direct"));
                rules.put(new JSONObject().put("type", "field").put("ip", new JSONArray(CollectionsKt.listOf("geoip:cn"))).put("outboundTag", "direct"));
            }
            // IPIfNonMatch is used only with the cn rules: a domain that matched no domain rule is
            // resolved and checked against the IP rules, so geoip:cn can apply. AsIs matches on
            // domains as given.
            root.put("routing", new JSONObject().put("domainStrategy", useChinaRules ? "IPIfNonMatch" : "AsIs").put("rules", rules));
            VideoRoutingConfig videoConfig = config.videoRouting;
            // Without video routing, the base configuration is returned unchanged.
            if (videoConfig != null) {
                Iterable videoDomains = videoConfig.domains;
                JSONArray outboundsArray = root.getJSONArray("outbounds");
                int index = 0;
                for (Object videoServer : videoConfig.outbounds) {
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    // The tags are video-0, video-1 and so on, and the balancer and observatory
                    // select them by the prefix video-.
                    outboundsArray.put(buildOutbound((RealityTunnelConfig) videoServer, "video-" + index));
                    index++;
                }
                JSONObject routing = root.getJSONObject("routing");
                JSONObject videoRuleBase = new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("socks-in")));
                ArrayList videoDomainEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(videoDomains, 10));
                for (Object videoDomain : videoDomains) {
                    videoDomainEntries.add("domain:" + videoDomain);
                }
                // The full video rule sends the listed video domains from the SOCKS inbound to the
                // video-pool balancer instead of to a single outbound.
                JSONObject videoRule = videoRuleBase.put("domain", new JSONArray(videoDomainEntries)).put("balancerTag", "video-pool");
                JSONArray rulesArray = routing.getJSONArray("rules");
                JSONArray finalRules = new JSONArray();
                // Video domains that overlap the proxied domain list.
                ArrayList overlapDomains = new ArrayList();
                // Collects the video domains that overlap a proxied domain, keeping the narrower
                // name of each pair. For example, proxied youtube.com with video m.youtube.com
                // gives domain:m.youtube.com, and proxied googlevideo.com with video
                // googlevideo.com gives domain:googlevideo.com.
                for (String domainRule : (Iterable<String>) domainRules) {
                    if (domainRule.startsWith("domain:")) {
                        domainRule = domainRule.substring(7);
                    }
                    ArrayList matches = new ArrayList();
                    for (String videoDomain : (Iterable<String>) videoDomains) {
                        String match;
                        if (Intrinsics.areEqual(videoDomain, domainRule) || StringsKt.endsWith(videoDomain, ".".concat(domainRule), false)) {
                            match = "domain:" + videoDomain;
                        } else if (StringsKt.endsWith(domainRule, ".".concat(videoDomain), false)) {
                            match = "domain:".concat(domainRule);
                        } else {
                            match = null;
                        }
                        if (match != null) {
                            matches.add(match);
                        }
                    }
                    overlapDomains.addAll(matches);
                }
                // distinct drops repeats while keeping the first-seen order.
                Collection distinctOverlapDomains = CollectionsKt.distinct(overlapDomains);
                // Without SMART the base rules are DNS, remote-dns and proxied domains (len 3), so
                // index 3 appends the video rule after them, giving DNS, remote-dns, overlap rule,
                // proxied domains, video rule. With SMART, index 4 places the video rule right
                // after the private-IP rule.
                int videoRuleIndex = isSmart ? 4 : 3;
                int len = rulesArray.length();
                // The loop runs up to len inclusive, so an insertion at index len appends. For
                // example, SMART with geo assets gives len 6 and final order: DNS, remote-dns,
                // overlap rule, proxied domains, private IPs, video rule, cn domains, cn IPs.
                if (len >= 0) {
                    int ruleIndex = 0;
                    do {
                        // The overlap rule is a copy, so its narrower domain list is put ahead of
                        // the proxied-domain rule without changing videoRule.
                        if (ruleIndex == 2 && !distinctOverlapDomains.isEmpty()) {
                            finalRules.put(new JSONObject(videoRule.toString()).put("domain", new JSONArray(distinctOverlapDomains)));
                        }
                        if (ruleIndex == videoRuleIndex) {
                            finalRules.put(videoRule);
                        }
                        // This check stops the final pass, where ruleIndex equals len, from
                        // reading past the last base rule.
                        if (ruleIndex < rulesArray.length()) {
                            finalRules.put(rulesArray.get(ruleIndex));
                        }
                        if (ruleIndex == len) {
                            break;
                        } else {
                            ruleIndex++;
                        }
                    } while (true);
                }
                // The balancer picks the video- outbound with the lowest measured latency and
                // falls back to proxy.
                routing.put("rules", finalRules).put("balancers", new JSONArray().put(new JSONObject().put("tag", "video-pool").put("selector", new JSONArray(CollectionsKt.listOf("video-"))).put("strategy", new JSONObject().put("type", "leastPing")).put("fallbackTag", "proxy")));
                root.put("routing", routing);
                // The observatory supplies those measurements by probing each video- outbound
                // every 30s with a HEAD request and a 5s timeout.
                root.put("burstObservatory", new JSONObject().put("subjectSelector", new JSONArray(CollectionsKt.listOf("video-"))).put("pingConfig", new JSONObject().put("destination", "https://www.google.com/generate_204").put("interval", "30s").put("sampling", 1).put("timeout", "5s").put("httpMethod", "HEAD")));
            }
            return root.toString();
        } catch (Throwable th) {
            // Checked exceptions from JSONObject.put escape without a throws clause, and the
            // return type lets the call be written as a throw.
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds one VLESS outbound with REALITY settings from the config's fields. flow is added only
     * when it is non-blank, so an empty or whitespace flow is left out, and spiderX is always
     * empty with show false.
     */
    public static JSONObject buildOutbound(RealityTunnelConfig proxy, String tag) throws JSONException {
        JSONObject user = new JSONObject().put("id", proxy.uuid).put("encryption", proxy.encryption);
        if (!StringsKt.isBlank(proxy.flow)) {
            user.put("flow", proxy.flow);
        }
        JSONObject server = new JSONObject().put("address", proxy.address).put("port", proxy.port).put("users", new JSONArray().put(user));
        JSONObject realitySettings = new JSONObject().put("show", false).put("fingerprint", proxy.fingerprint).put("serverName", proxy.sni).put("publicKey", proxy.publicKey).put("shortId", proxy.shortId).put("spiderX", "");
        JSONObject streamSettings = new JSONObject().put("network", proxy.network).put("security", proxy.security).put("realitySettings", realitySettings);
        JSONObject settings = new JSONObject();
        settings.put("vnext", new JSONArray().put(server));
        return new JSONObject().put("tag", tag).put("protocol", "vless").put("settings", settings).put("streamSettings", streamSettings);
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
