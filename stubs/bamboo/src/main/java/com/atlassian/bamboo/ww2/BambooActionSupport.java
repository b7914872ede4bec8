// Stand-in for the Bamboo host's API: only what the plug-ins call (see README).
package com.atlassian.bamboo.ww2;

import com.opensymphony.xwork.ActionSupport;

public class BambooActionSupport extends ActionSupport {
	private static final long serialVersionUID = 1L;
}
