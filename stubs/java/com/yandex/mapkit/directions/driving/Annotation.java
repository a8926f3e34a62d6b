/*
 * Stand-in for Yandex MapKit (no registry serves it): what to do at the start of a section.
 */
package com.yandex.mapkit.directions.driving;

public class Annotation {
    private final Action action;

    Annotation(Action action) { this.action = action; }
    public Action getAction() { return action; }
    public String getToponym() { return null; }
    public String getDescriptionText() { return null; }
    public ActionMetadata getActionMetadata() { return new ActionMetadata(); }
}
