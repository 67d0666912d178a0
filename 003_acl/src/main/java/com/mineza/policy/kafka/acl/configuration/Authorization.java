/*
 * Holds one configured authorization entry: a condition string paired with the list of resources
 * it covers.
 */
package com.mineza.policy.kafka.acl.configuration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Authorization {

    private String condition;
    private List<Resource> resources;
}
