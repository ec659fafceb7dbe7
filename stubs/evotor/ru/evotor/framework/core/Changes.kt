// Stand-in for the Evotor terminal's receipt changes (its host program, not served here).
package ru.evotor.framework.core.action.event.receipt.changes.position

import org.json.JSONObject

class SetExtra(val extra: JSONObject?)
