// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.event;

public abstract class Event {
}
