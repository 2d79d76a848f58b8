// Stand-in for linkedin-j's com.google.code.linkedinapi.schema.Skill: a skill of a profile, bound from the REST API's XML
// by element name (client.impl.XmlBinding).
package com.google.code.linkedinapi.schema;

public class Skill {
    NameType skill;

    public NameType getSkill() {
        return skill;
    }

    public static class NameType {
        String name;

        public String getName() {
            return name;
        }
    }
}
