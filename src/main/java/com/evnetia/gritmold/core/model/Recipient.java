/*
 * Binds one email recipient from JSON, ignoring unknown keys. A null name becomes "", but email is
 * stored exactly as given and may be null.
 */
package com.evnetia.gritmold.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Recipient {
    private final String email;
    private final String name;
    
    @JsonCreator
    public Recipient(@JsonProperty(value = "email") String email, @JsonProperty(value = "name") String name) {
        this.email = email;
        this.name = name != null ? name : "";
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getName() {
        return name;
    }
}
