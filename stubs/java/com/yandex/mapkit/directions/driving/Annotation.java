/*
 * Stand-in for Yandex MapKit (no registry serves it): what to do at the start of a section.
 */
package com.yandex.mapkit.directions.driving;

public class Annotation {
    private final Action action;
    private final String descriptionText;

    Annotation(Action action, String descriptionText) { this.action = action; this.descriptionText = descriptionText; }
    public Action getAction() { return action; }
    public String getToponym() { return null; }
    public String getDescriptionText() { return descriptionText; }
    public ActionMetadata getActionMetadata() { return new ActionMetadata(); }
}
