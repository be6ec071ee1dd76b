// Stand-in for the BadgeView library's Badge interface: only what this app calls.
package q.rorbin.badgeview

interface Badge {
    fun setBadgeNumber(number: Int): Badge
    fun setBadgeBackgroundColor(color: Int): Badge
    fun setBadgeTextColor(color: Int): Badge
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge
}
