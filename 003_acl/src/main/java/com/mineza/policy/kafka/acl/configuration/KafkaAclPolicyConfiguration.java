/*
 * Policy configuration holding the authorization entries, with the list initialised empty rather
 * than null.
 */
package com.mineza.policy.kafka.acl.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KafkaAclPolicyConfiguration implements PolicyConfiguration {

    private List<Authorization> authorizations = new ArrayList<>();
}
