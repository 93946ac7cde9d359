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
 * Builds the Xray JSON configuration for a tunnel config, routing mode and quality flag.
 */
public abstract class XrayConfigBuilder {
    public static final ArrayList domainRules;
    public static final List privateIpRanges;
    public static final List dnsServers;

    static {
        Iterable mainDomains = CollectionsKt.listOf(new String[]{"google.com", "google.cn", "google.com.hk", "google.com.tw", "google.co.jp", "google.co.uk", "google.de", "google.fr", "google.ca", "google.com.au", "google.com.sg", "google.co.in", "google.co.kr", "google.co.id", "google.com.br", "youtube.com", "youtu.be", "youtube-nocookie.com", "youtubekids.com", "googlevideo.com", "ytimg.com", "ggpht.com", "gstatic.com", "googleapis.com", "googleusercontent.com", "gvt1.com", "gvt2.com", "gvt3.com", "googleadservices.com", "googlesyndication.com", "doubleclick.net"});
        ArrayList entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(mainDomains, 10));
        for (Object domain : mainDomains) {
            entries.add("domain:" + ((String) domain));
        }
        domainRules = entries;
        privateIpRanges = CollectionsKt.listOf(new String[]{"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4", "240.0.0.0/4", "::1/128", "fc00::/7", "fe80::/10"});
        dnsServers = CollectionsKt.listOf(new String[]{"1.1.1.1", "8.8.8.8"});
    }

    public static String buildConfig(RealityTunnelConfig config, RoutingMode mode, boolean qualityMode) {
        try {
            JSONObject root = new JSONObject();
            root.put("log", new JSONObject().put("loglevel", "warning"));
            JSONObject sockSockIn = new JSONObject().put("tag", "socks-in").put("port", 10808).put("listen", "127.0.0.1").put("protocol", "socks").put("settings", new JSONObject().put("udp", true).put("auth", "noauth")).put("sniffing", new JSONObject().put("enabled", true).put("destOverride", new JSONArray(CollectionsKt.listOf(new String[]{"http", "tls", "quic"}))));
            root.put("inbounds", new JSONArray().put(sockSockIn));
            JSONObject directOut = buildOutbound(config, "proxy");
            JSONObject directOut2 = new JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", new JSONObject());
            JSONObject dirOutRem = new JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", new JSONObject());
            JSONObject dnOutRem = new JSONObject().put("tag", "dns-out").put("protocol", "dns");
            // The proxy outbound comes first, and Xray sends unmatched traffic to the first
            // outbound. Video outbounds are appended after these four.
            root.put("outbounds", new JSONArray().put(directOut).put(directOut2).put(dirOutRem).put(dnOutRem));
            boolean isSmart = mode == RoutingMode.SMART;
            boolean requiresChinaDns = isSmart && qualityMode;
            JSONArray dnsServerArr = new JSONArray();
            List list = dnsServers;
            Iterator it = list.iterator();
            int i = 0;
            while (it.hasNext()) {
                Object server = it.next();
                int ind = i + 1;
                if (i < 0) {
                    throw new ArithmeticException("Index overflow has happened.");
                }
                dnsServerArr.put(new JSONObject().put("address", (String) server).put("domains", new JSONArray(domainRules)).put("tag", "remote-dns").put("finalQuery", i == CollectionsKt.getLastIndex(list)));
                i = ind;
            }
            // The extra resolver is added only in SMART mode with quality on. It answers
            // geosite:cn names and is skipped for fallback.
            if (requiresChinaDns) {
                dnsServerArr.put(new JSONObject().put("address", "223.5.5.5").put("domains", new JSONArray(CollectionsKt.listOf("geosite:cn"))).put("expectIPs", new JSONArray(CollectionsKt.listOf("geoip:cn"))).put("skipFallback", true));
            }
            JSONObject dnsOut = new JSONObject();
            JSONObject locMain1 = dnsOut.put("servers", dnsServerArr).put("serveStale", false);
            root.put("dns", locMain1);
            boolean routingQuality = isSmart && qualityMode;
            JSONArray outbounds = new JSONArray();
            // Xray applies the first matching rule. Order here is DNS, remote-dns, proxied
            // domains, private IPs in SMART mode, then the cn rules.
            outbounds.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("socks-in"))).put("port", "53").put("outboundTag", "dns-out"));
            outbounds.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("remote-dns"))).put("outboundTag", "proxy"));
            outbounds.put(new JSONObject().put("type", "field").put("domain", new JSONArray(domainRules)).put("outboundTag", "proxy"));
            if (isSmart) {
                outbounds.put(new JSONObject().put("type", "field").put("ip", new JSONArray(privateIpRanges)).put("outboundTag", "direct"));
            }
            if (routingQuality) {
                outbounds.put(new JSONObject().put("type", "field").put("domain", new JSONArray(CollectionsKt.listOf("geosite:cn"))).put("outboundTag", "direct"));
                outbounds.put(new JSONObject().put("type", "field").put("ip", new JSONArray(CollectionsKt.listOf("geoip:cn"))).put("outboundTag", "direct"));
            }
            JSONObject outboundRules = new JSONObject().put("domainStrategy", routingQuality ? "IPIfNonMatch" : "AsIs").put("rules", outbounds);
            root.put("routing", outboundRules);
            VideoRoutingConfig videoConfig = config.videoRouting;
            if (videoConfig != null) {
                Iterable videoDomains = videoConfig.domains;
                JSONArray outboundsArray = root.getJSONArray("outbounds");
                int i2 = 0;
                for (Object server : videoConfig.outbounds) {
                    int ind = i2 + 1;
                    if (i2 < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    JSONObject outbound = buildOutbound((RealityTunnelConfig) server, "video-" + i2);
                    outboundsArray.put(outbound);
                    i2 = ind;
                }
                JSONObject routing = root.getJSONObject("routing");
                JSONObject videoRuleBase = new JSONObject().put("type", "field").put("inboundTag", new JSONArray(CollectionsKt.listOf("socks-in")));
                ArrayList videoMap = new ArrayList(CollectionsKt.collectionSizeOrDefault(videoDomains, 10));
                for (Object videoDomain : videoDomains) {
                    videoMap.add("domain:" + ((String) videoDomain));
                }
                JSONObject videoRuleObj = videoRuleBase.put("domain", new JSONArray(videoMap)).put("balancerTag", "video-pool");
                JSONArray rulesArray = routing.getJSONArray("rules");
                JSONArray finalRules = new JSONArray();
                // Video domains that overlap the proxied domain list.
                ArrayList foundDomains = new ArrayList();
                // Rule entries are compared without their domain: prefix. Depending on which
                // branch matches, the video domain or the proxied domain is kept.
                for (String domainRule : (Iterable<String>) domainRules) {
                    if (domainRule.startsWith("domain:")) {
                        domainRule = domainRule.substring(7);
                    }
                    ArrayList curDomainMap = new ArrayList();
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
                            curDomainMap.add(match);
                        }
                    }
                    foundDomains.addAll(curDomainMap);
                }
                Collection flatArr2 = CollectionsKt.distinct(foundDomains);
                // The video rule goes right after the private-IP rule in SMART mode, or after the
                // proxied-domain rule otherwise.
                int i4 = isSmart ? 4 : 3;
                int len = rulesArray.length();
                // The loop runs up to len inclusive, so an insertion at index len appends. For
                // example, SMART with quality gives len 6 and final order: DNS, remote-dns,
                // overlap rule, proxied domains, private IPs, video rule, cn domains, cn IPs.
                if (len >= 0) {
                    int i6 = 0;
                    do {
                        // The overlap rule is a copy, so its narrower domain list is put ahead of
                        // the proxied-domain rule without changing videoRuleObj.
                        if (i6 == 2 && !flatArr2.isEmpty()) {
                            finalRules.put(new JSONObject(videoRuleObj.toString()).put("domain", new JSONArray(flatArr2)));
                        }
                        if (i6 == i4) {
                            finalRules.put(videoRuleObj);
                        }
                        if (i6 < rulesArray.length()) {
                            finalRules.put(rulesArray.get(i6));
                        }
                        if (i6 == len) {
                            break;
                        } else {
                            i6++;
                        }
                    } while (true);
                }
                // The selector prefix "video-" matches every appended video outbound tag.
                // leastPing picks among them and falls back to proxy.
                routing.put("rules", finalRules).put("balancers", new JSONArray().put(new JSONObject().put("tag", "video-pool").put("selector", new JSONArray(CollectionsKt.listOf("video-"))).put("strategy", new JSONObject().put("type", "leastPing")).put("fallbackTag", "proxy")));
                root.put("routing", routing);
                // Probes the video outbounds every 30 seconds, supplying the latency data the
                // leastPing balancer uses.
                root.put("burstObservatory", new JSONObject().put("subjectSelector", new JSONArray(CollectionsKt.listOf("video-"))).put("pingConfig", new JSONObject().put("destination", "https://www.google.com/generate_204").put("interval", "30s").put("sampling", 1).put("timeout", "5s").put("httpMethod", "HEAD")));
            }
            String str = root.toString();
            return str;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static JSONObject buildOutbound(RealityTunnelConfig proxy, String channelTag) throws JSONException {
        JSONObject userRem = new JSONObject().put("id", proxy.uuid).put("encryption", proxy.encryption);
        String str = proxy.flow;
        if (!StringsKt.isBlank(str)) {
            userRem.put("flow", str);
        }
        JSONObject serverRem = new JSONObject().put("address", proxy.address).put("port", proxy.port).put("users", new JSONArray().put(userRem));
        JSONObject serverRem2 = new JSONObject().put("show", false).put("fingerprint", proxy.fingerprint).put("serverName", proxy.sni).put("publicKey", proxy.publicKey).put("shortId", proxy.shortId).put("spiderX", "");
        JSONObject locProxy = new JSONObject().put("network", proxy.network).put("security", proxy.security).put("realitySettings", serverRem2);
        JSONObject settings = new JSONObject();
        settings.put("vnext", new JSONArray().put(serverRem));
        JSONObject locTag = new JSONObject().put("tag", channelTag).put("protocol", "vless").put("settings", settings).put("streamSettings", locProxy);
        return locTag;
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
