/*
 * Value object for one identity provider, holding its entity ID and a label for display. Equality
 * and hash code ignore the display name, so two entries with the same ID but different names
 * collapse to one in a set or map.
 */
package org.springframework.security.saml.metadata;

/**
 * One identity provider of a tenant, equal to another by entity ID.
 */
public class IDPEntity {

	private final String entityID;
	private final String displayName;

	public IDPEntity(String entityID, String displayName) {
		this.entityID = entityID;
		// A null or empty display name falls back to the entity ID, so ("urn:idp", "") displays as
		// "urn:idp".
		this.displayName = displayName != null && !"".equals(displayName) ? displayName : entityID;
	}

	public String getEntityID() {
		return entityID;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IDPEntity && entityID.equals(((IDPEntity) obj).entityID);
	}

	@Override
	public int hashCode() {
		return entityID.hashCode();
	}

	@Override
	public String toString() {
		return "IDPEntity [entityID=" + entityID + ", displayName=" + displayName + "]";
	}
}
