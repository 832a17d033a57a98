package com.evnetia.gritmold.core.model;

import com.a.b.a.k;
import com.a.b.a.s;
import com.a.b.a.z;

/**
 * email is stored as given and may be null; only a null name is replaced with "".
 */
@s(b = true)
public class Recipient {
    private final String email;
    private final String name;
    
    @k
    public Recipient(@z(a = "email") String email, @z(a = "name") String name) {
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
