/*
 * Robolectric checks for parseRealityConfig and buildConfig. A payload map from realityConfig is
 * parsed, turned into Xray's JSON text, and read back with org.json to assert outbounds, routing
 * rules, DNS servers and the video balancer. The rules helper flattens each rule to its target
 * plus first match, so whole rule orders compare as lists. Parsing tests cover defaults, number
 * coercion and refusals. They also show that any invalid part of a video_routing block drops the
 * block while the rest still parses.
 */
package app.vpn;

import static com.example.vpn_mobile.AndroidHost.realityConfig;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules of parsing a Reality config and building Xray's JSON from it. */
@RunWith(RobolectricTestRunner.class)
public class XrayConfigRulesTest {
    /**
     * The builder returns text, so it is parsed back into a JSONObject for the assertions.
     */
    private static JSONObject build(Map<String, Object> arguments, RoutingMode mode, boolean geoAssets) throws Exception {
        return new JSONObject(XrayConfigBuilder.buildConfig(TunnelStartGate.parseRealityConfig(arguments), mode, geoAssets));
    }

    /** Each routing rule's target and its first domain or IP entry. */
    private static List<String> rules(JSONObject root) throws Exception {
        JSONArray rules = root.getJSONObject("routing").getJSONArray("rules");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // A domain list is shown in preference to an ip list. Rules with neither show only
            // their target, and a rule without outboundTag shows its balancerTag.
            JSONArray match = rule.has("domain") ? rule.getJSONArray("domain") : rule.optJSONArray("ip");
            shown.add(rule.optString("outboundTag", rule.optString("balancerTag")) + (match == null ? "" : " " + match.get(0)));
        }
        return shown;
    }

    /**
     * Builds a version 1 block with the given domains and outbound payload maps; other versions,
     * sizes and malformed outbounds are refused in the last test.
     */
    private static Map<String, Object> videoBlock(List<?> domains, Object... outbounds) {
        Map<String, Object> block = new HashMap<>();
        block.put("version", 1L);
        block.put("domains", domains);
        block.put("outbounds", asList(outbounds));
        return block;
    }

    /**
     * Starts from a valid payload so only the block decides the result; null means the block was
     * dropped.
     */
    private static VideoRoutingConfig video(Map<String, Object> block) {
        HashMap<String, Object> arguments = realityConfig();
        arguments.put("video_routing", block);
        return TunnelStartGate.parseRealityConfig(arguments).videoRouting;
    }

    @Test
    public void routingModesAndGeoAssets() throws Exception {
        // GLOBAL with geo assets gives a DNS rule, a bare proxy rule and a google.com proxy rule,
        // with AsIs strategy. There are two DNS servers, finalQuery is set only on the second, and
        // there is no flow field when the payload leaves flow out.
        JSONObject global = build(realityConfig(), RoutingMode.GLOBAL, true);
        assertEquals(asList("dns-out", "proxy", "proxy domain:google.com"), rules(global));
        assertEquals("AsIs", global.getJSONObject("routing").getString("domainStrategy"));
        JSONArray dns = global.getJSONObject("dns").getJSONArray("servers");
        assertEquals(2, dns.length());
        assertEquals(asList(false, true), asList(dns.getJSONObject(0).getBoolean("finalQuery"), dns.getJSONObject(1).getBoolean("finalQuery")));
        JSONObject user = global.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0);
        assertFalse(user.has("flow"));

        assertEquals(asList("dns-out", "proxy", "proxy domain:google.com", "direct 0.0.0.0/8"), rules(build(realityConfig(), RoutingMode.SMART, false)));

        HashMap<String, Object> withFlow = realityConfig();
        withFlow.put("flow", "xtls-rprx-vision");
        // SMART with geo assets adds direct geosite:cn and geoip:cn rules and switches to
        // IPIfNonMatch. It also adds a third DNS server for cn domains that expects cn addresses
        // and skips fallback, and a non-blank flow is copied into the user.
        JSONObject smart = build(withFlow, RoutingMode.SMART, true);
        assertEquals(asList("dns-out", "proxy", "proxy domain:google.com", "direct 0.0.0.0/8", "direct geosite:cn", "direct geoip:cn"), rules(smart));
        assertEquals("IPIfNonMatch", smart.getJSONObject("routing").getString("domainStrategy"));
        JSONObject china = smart.getJSONObject("dns").getJSONArray("servers").getJSONObject(2);
        assertEquals(asList("223.5.5.5", "geosite:cn", "geoip:cn", true), asList(china.get("address"), china.getJSONArray("domains").get(0), china.getJSONArray("expectIPs").get(0), china.get("skipFallback")));
        assertTrue(smart.toString().contains("\"flow\":\"xtls-rprx-vision\""));
    }

    @Test
    public void videoRouting() throws Exception {
        HashMap<String, Object> second = realityConfig();
        second.put("address", "video.example.net");
        HashMap<String, Object> arguments = realityConfig();
        // Two outbounds get tags video-0 and video-1 after the four fixed outbounds, in block
        // order, each keeping its own address.
        arguments.put("video_routing", videoBlock(asList("m.youtube.com", "googlevideo.com", "video.example.net"), realityConfig(), second));
        JSONObject smart = build(arguments, RoutingMode.SMART, true);
        JSONArray outbounds = smart.getJSONArray("outbounds");
        assertEquals(asList("proxy", "direct", "block", "dns-out", "video-0", "video-1"), asList(outbounds.getJSONObject(0).get("tag"), outbounds.getJSONObject(1).get("tag"), outbounds.getJSONObject(2).get("tag"), outbounds.getJSONObject(3).get("tag"), outbounds.getJSONObject(4).get("tag"), outbounds.getJSONObject(5).get("tag")));
        assertEquals("video.example.net", outbounds.getJSONObject(5).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).get("address"));
        // SMART places two video-pool rules. An early one sits before the google.com proxy rule
        // with two of the three domains; a later one follows the private-range rule with all
        // three. Each domain is prefixed with domain:.
        assertEquals(asList("dns-out", "proxy", "video-pool domain:m.youtube.com", "proxy domain:google.com", "direct 0.0.0.0/8", "video-pool domain:m.youtube.com", "direct geosite:cn", "direct geoip:cn"), rules(smart));
        JSONArray rules = smart.getJSONObject("routing").getJSONArray("rules");
        assertEquals(asList("domain:m.youtube.com", "domain:googlevideo.com"), asList(rules.getJSONObject(2).getJSONArray("domain").get(0), rules.getJSONObject(2).getJSONArray("domain").get(1)));
        assertEquals(2, rules.getJSONObject(2).getJSONArray("domain").length());
        assertEquals(3, rules.getJSONObject(5).getJSONArray("domain").length());
        // The balancer picks outbounds by the video- prefix with leastPing and falls back to
        // proxy, and burstObservatory probes the same prefix.
        JSONObject balancer = smart.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0);
        assertEquals(asList("video-pool", "video-", "leastPing", "proxy"), asList(balancer.get("tag"), balancer.getJSONArray("selector").get(0), balancer.getJSONObject("strategy").get("type"), balancer.get("fallbackTag")));
        assertEquals("video-", smart.getJSONObject("burstObservatory").getJSONArray("subjectSelector").get(0));

        // With only video.example.net listed, GLOBAL without geo assets has a single video-pool
        // rule, placed last.
        arguments.put("video_routing", videoBlock(asList("video.example.net"), realityConfig()));
        assertEquals(asList("dns-out", "proxy", "proxy domain:google.com", "video-pool domain:video.example.net"), rules(build(arguments, RoutingMode.GLOBAL, false)));
    }

    @Test
    public void parseRealityConfigDefaultsAndRefusals() {
        HashMap<String, Object> arguments = realityConfig();
        // A string port 8443 becomes 8443 and a blank flow becomes empty. Fields the payload
        // leaves out take none, tcp, reality, an empty short id, chrome and reality. global reads
        // as GLOBAL, with no video routing.
        arguments.put("port", "8443");
        arguments.put("flow", " ");
        arguments.put("routing_mode", "global");
        RealityTunnelConfig config = TunnelStartGate.parseRealityConfig(arguments);
        assertEquals(asList(8443, "", "none", "tcp", "reality", "", "chrome", "reality", RoutingMode.GLOBAL, null), asList(config.port, config.flow, config.encryption, config.network, config.security, config.shortId, config.fingerprint, config.remark, config.routingMode, config.videoRouting));
        // A fractional port 443.9 is truncated to 443, and an unknown mode word falls back to
        // SMART.
        arguments.put("port", 443.9);
        arguments.put("routing_mode", "mesh");
        assertEquals(443, TunnelStartGate.parseRealityConfig(arguments).port);
        assertSame(RoutingMode.SMART, TunnelStartGate.parseRealityConfig(arguments).routingMode);

        // Each of these is refused with the shown message: a non-numeric port string, a null port,
        // an empty address, a non-string uuid, a null sni and a blank public_key.
        Object[][] refusals = {{"port", "https", "port must be an integer"}, {"port", null, "port is required"}, {"address", "", "address is required"}, {"uuid", 7, "uuid is required"}, {"sni", null, "sni is required"}, {"public_key", " ", "public_key is required"}};
        for (Object[] refusal : refusals) {
            HashMap<String, Object> bad = realityConfig();
            bad.put((String) refusal[0], refusal[1]);
            try {
                TunnelStartGate.parseRealityConfig(bad);
                fail((String) refusal[2]);
            } catch (IllegalArgumentException e) {
                assertEquals(refusal[2], e.getMessage());
            }
        }
        // A payload that is not a map is refused as a whole.
        try {
            TunnelStartGate.parseRealityConfig(asList("address"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Reality config payload is required.", e.getMessage());
        }
    }

    @Test
    public void videoRoutingIsDroppedForEachInvalidPart() {
        // The single valid outbound keeps the block, and each change below drops it.
        assertNotNull(video(videoBlock(asList("video.example.net"), realityConfig())));
        // Block outbounds are stricter than the main payload: ports 443.0 and "443" are refused,
        // though the main parser takes numeric strings and fractions. The uuid, key, short id,
        // fingerprint, network, security, encryption and flow fields must hold accepted values,
        // and a nested video_routing is not allowed.
        Object[][] outboundChanges = {{"port", 0}, {"port", 443.0}, {"port", "443"}, {"address", ""}, {"uuid", "not-a-uuid"}, {"public_key", "short"}, {"short_id", "abc"}, {"fingerprint", "opera"}, {"network", "ws"}, {"security", "tls"}, {"encryption", "aes"}, {"flow", "other"}, {"video_routing", Map.of()}};
        for (Object[] change : outboundChanges) {
            HashMap<String, Object> outbound = realityConfig();
            outbound.put((String) change[0], change[1]);
            assertNull(change[0] + "=" + change[1], video(videoBlock(asList("video.example.net"), outbound)));
        }
        // Only version 1 is accepted.
        Map<String, Object> wrongVersion = videoBlock(asList("video.example.net"), realityConfig());
        wrongVersion.put("version", 2);
        assertNull(video(wrongVersion));
        // An empty list or 33 entries drops the block. So does an underscore in a name, or a
        // 255-character name built from 126 "a." labels plus net.
        assertNull(video(videoBlock(Collections.emptyList(), realityConfig())));
        assertNull(video(videoBlock(Collections.nCopies(33, "video.example.net"), realityConfig())));
        assertNull(video(videoBlock(asList("video_example.net"), realityConfig())));
        assertNull(video(videoBlock(asList("a.".repeat(126) + "net"), realityConfig())));
        // Zero or three outbounds drop the block, as does an outbound given as a string rather
        // than a map; one or two are accepted.
        assertNull(video(videoBlock(asList("video.example.net"))));
        assertNull(video(videoBlock(asList("video.example.net"), realityConfig(), realityConfig(), realityConfig())));
        assertNull(video(videoBlock(asList("video.example.net"), "proxy")));
    }
}
