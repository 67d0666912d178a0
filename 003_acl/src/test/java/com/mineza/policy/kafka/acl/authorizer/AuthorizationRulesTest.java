/*
 * Checks how the Kafka ACL authorizer decides topic and group actions: how each resource pattern
 * type matches names, how a character trie answers under different pattern types, which configured
 * operations also grant describe actions, and how conditions and resource patterns written as
 * braced expressions are evaluated against a connection. The helpers build a context around a
 * parsed ApiVersions request, an action that reads a topic, and an authorization list with one
 * resource. The ctx field is the state the tests share; one test replaces it to start on a fresh
 * connection, and the caching checks rely on that.
 */
package com.mineza.policy.kafka.acl.authorizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.kafka.acl.configuration.Authorization;
import com.mineza.policy.kafka.acl.configuration.Operation;
import com.mineza.policy.kafka.acl.configuration.Resource;
import com.mineza.policy.kafka.acl.configuration.ResourcePatternType;
import com.mineza.policy.kafka.acl.matching.CharTrie;
import com.mineza.stubs.kafka.KafkaConnection;
import com.mineza.stubs.kafka.KafkaContext;

import java.util.List;
import java.util.stream.Stream;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.jupiter.api.Test;

class AuthorizationRulesTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test starts with its own
     * connection and empty attributes.
     */
    private KafkaContext ctx = context(new KafkaConnection());

    /**
     * Serializes an empty ApiVersions request at the latest version and parses it back, so the
     * context holds a genuine AbstractRequest rather than raw data; the second context argument is
     * left null.
     */
    private static KafkaContext context(KafkaConnection connection) {
        ApiVersionsRequestData data = new ApiVersionsRequestData();
        short version = ApiKeys.API_VERSIONS.latestVersion();
        return new KafkaContext(connection, null, AbstractRequest.parseRequest(ApiKeys.API_VERSIONS, version, MessageUtil.toByteBuffer(data, version)).request);
    }

    private static Action read(String topic) {
        return Action.create(AclOperation.READ, ResourceType.TOPIC, topic);
    }

    /**
     * Builds one filter for TOPIC_READ with the given pattern and type, and returns the topics it
     * accepts in their input order, so that results can be compared as lists.
     */
    private List<String> matching(ResourcePatternType type, String pattern, String... topics) {
        var filter = ActionFilterFactory.create(ctx, List.of(Operation.TOPIC_READ), pattern, type);
        return Stream.of(topics).filter(topic -> filter.matches(read(topic))).toList();
    }

    @Test
    void eachPatternTypeMatchesNamesItsOwnWay() {
        String[] topics = { "orders", "orders-1", "eu-orders", "abc", "axc", "pay" };

        // ANY ignores the pattern, null here, and admits every name. LITERAL takes comma-separated
        // exact names, and the star in "orders-*" matches nothing while a lone "*" admits all.
        // PREFIXED "orders" admits "orders" and "orders-1" but not "eu-orders", and "*" as a
        // prefix admits none. MATCH acts as a prefix for "orders" and admits all for "*".
        assertEquals(List.of(topics), matching(ResourcePatternType.ANY, null, topics));
        assertEquals(List.of("orders", "abc"), matching(ResourcePatternType.LITERAL, "orders, abc, orders-*", topics));
        assertEquals(List.of(topics), matching(ResourcePatternType.LITERAL, "*", topics));
        assertEquals(List.of("orders", "orders-1"), matching(ResourcePatternType.PREFIXED, "orders", topics));
        assertEquals(List.of(), matching(ResourcePatternType.PREFIXED, "*", topics));
        assertEquals(List.of("orders", "orders-1"), matching(ResourcePatternType.MATCH, "orders", topics));
        assertEquals(List.of(topics), matching(ResourcePatternType.MATCH, "*", topics));
    }

    @Test
    void expressionPatternsTakeWildcardsAndQuestionMarks() {
        String[] topics = { "orders", "orders-1", "eu-orders", "abc", "axc", "pay", "e-x-s" };

        // A star matches any run, including an empty one, because "*orders" accepts "orders", and
        // "?" matches exactly one character. "orders-*" rejects plain "orders" because the hyphen
        // must be present.
        assertEquals(List.of("orders-1"), matching(ResourcePatternType.EXPRESSION, "orders-*", topics));
        assertEquals(List.of("orders", "eu-orders"), matching(ResourcePatternType.EXPRESSION, "*orders", topics));
        assertEquals(List.of("abc", "axc"), matching(ResourcePatternType.EXPRESSION, "a?c", topics));
        // Trace of "e*-?*s" on "eu-orders": e, then star takes "u", then "-", then "?" takes "o",
        // then star takes "rder", then s. On "e-x-s" the first star takes nothing, "?" takes "x"
        // and the second star takes "-".
        assertEquals(List.of("eu-orders", "e-x-s"), matching(ResourcePatternType.EXPRESSION, "e*-?*s", topics));
        // The second comma-separated entry matches none of these topics, and its presence does not
        // stop "pay" from matching.
        assertEquals(List.of("pay"), matching(ResourcePatternType.EXPRESSION, "pay, bad pattern!", topics));
        assertEquals(List.of(topics), matching(ResourcePatternType.EXPRESSION, "*", topics));
    }

    @Test
    void theCharTrieMatchesStarsQuestionMarksAndPrefixes() {
        // The three entries mix a trailing star, a single-character wildcard and a plain name, so
        // one trie answers every query below.
        CharTrie trie = new CharTrie(ctx);
        trie.add("ab*");
        trie.add("a?c");
        trie.add("xyz");

        // "ab*" accepts "ab" (empty star) and "abzz", and "a?c" accepts "aqc" but not "aqd". The
        // plain "xyz" rejects "xyz1" as an expression yet accepts it as a prefix. Under LITERAL
        // the test expects false even for the stored "xyz".
        assertTrue(trie.matches(ResourcePatternType.EXPRESSION, "ab"));
        assertTrue(trie.matches(ResourcePatternType.EXPRESSION, "abzz"));
        assertTrue(trie.matches(ResourcePatternType.EXPRESSION, "aqc"));
        assertFalse(trie.matches(ResourcePatternType.EXPRESSION, "aqd"));
        assertFalse(trie.matches(ResourcePatternType.EXPRESSION, "xyz1"));
        assertTrue(trie.matches(ResourcePatternType.PREFIXED, "xyz1"));
        assertFalse(trie.matches(ResourcePatternType.LITERAL, "xyz"));
    }

    @Test
    void operationsImplyDescribeAndDescribeConfigs() {
        Action describe = Action.create(AclOperation.DESCRIBE, ResourceType.TOPIC, "t");

        // Read, write, delete and alter on a topic each also grant DESCRIBE on it. ALTER_CONFIGS
        // grants DESCRIBE_CONFIGS, and GROUP_DELETE grants DESCRIBE on a group.
        assertTrue(Stream.of(Operation.TOPIC_READ, Operation.TOPIC_WRITE, Operation.TOPIC_DELETE, Operation.TOPIC_ALTER).allMatch(op -> op.isApplicableTo(describe)));
        assertTrue(Operation.TOPIC_ALTER_CONFIGS.isApplicableTo(Action.create(AclOperation.DESCRIBE_CONFIGS, ResourceType.TOPIC, "t")));
        assertTrue(Operation.GROUP_DELETE.isApplicableTo(Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, "g")));
        // The negative cases: read does not grant write, create does not grant describe, and a
        // topic operation never applies to a group resource, even one with the same name.
        assertFalse(Operation.TOPIC_READ.isApplicableTo(Action.create(AclOperation.WRITE, ResourceType.TOPIC, "t")));
        assertFalse(Operation.TOPIC_CREATE.isApplicableTo(describe));
        assertFalse(Operation.TOPIC_READ.isApplicableTo(Action.create(AclOperation.DESCRIBE, ResourceType.GROUP, "t")));
    }

    /**
     * Gives one authorization whose single EXPRESSION resource grants TOPIC_READ on the pattern. A
     * null condition, as used for tenantTopics, means the resource applies with no condition.
     */
    private static List<Authorization> when(String condition, String pattern) {
        Resource resource = Resource.builder().resourcePatternType(ResourcePatternType.EXPRESSION).resourcePattern(pattern).operations(List.of(Operation.TOPIC_READ)).build();
        return List.of(Authorization.builder().condition(condition).resources(List.of(resource)).build());
    }

    @Test
    void conditionsApplyOnlyWhenTrueAndAreCachedPerConnection() {
        ctx.attributes().put("user", "alice");

        // Braced conditions are evaluated against the context. One that cannot be parsed, or one
        // that fails when run (division by zero), denies instead of throwing.
        assertTrue(Authorizer.isAuthorized(when("{#context.attributes['user'] == 'alice'}", "orders"), read("orders"), ctx));
        assertFalse(Authorizer.isAuthorized(when("{#context.attributes['user'] == 'bob'}", "orders"), read("orders"), ctx));
        assertFalse(Authorizer.isAuthorized(when("{#context.attributes[}", "orders"), read("orders"), ctx));
        assertFalse(Authorizer.isAuthorized(when("{1/0}", "orders"), read("orders"), ctx));
        // Even though the user is now bob, the alice condition still authorizes, because its
        // result from the first check is kept for this connection.
        ctx.attributes().put("user", "bob");
        assertTrue(Authorizer.isAuthorized(when("{#context.attributes['user'] == 'alice'}", "orders"), read("orders"), ctx));
        // A new connection has nothing kept, so the same condition is evaluated afresh against bob
        // and denies.
        ctx = context(new KafkaConnection());
        ctx.attributes().put("user", "bob");
        assertFalse(Authorizer.isAuthorized(when("{#context.attributes['user'] == 'alice'}", "orders"), read("orders"), ctx));
    }

    @Test
    void resourcePatternsAreExpressionsCachedPerConnection() {
        // The pattern expands the tenant attribute, so with tenant "acme" it becomes "acme-*".
        List<Authorization> tenantTopics = when(null, "{#context.attributes['tenant']}-*");
        ctx.attributes().put("tenant", "acme");

        assertTrue(Authorizer.isAuthorized(tenantTopics, read("acme-orders"), ctx));
        assertFalse(Authorizer.isAuthorized(tenantTopics, read("other-orders"), ctx));
        // After the tenant changes, "acme-orders" still passes, because the pattern was expanded
        // once for this connection and kept.
        ctx.attributes().put("tenant", "other");
        assertTrue(Authorizer.isAuthorized(tenantTopics, read("acme-orders"), ctx));
    }
}
