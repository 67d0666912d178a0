// Stand-in for the gateway's API: marks a policy's configuration class.
package io.gravitee.policy.api;

public interface PolicyConfiguration {}
