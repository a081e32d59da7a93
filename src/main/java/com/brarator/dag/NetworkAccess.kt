/*
 * Carries an Int of permission bits plus owner and member flags for one network.
 */
package com.brarator.dag

class NetworkAccess(val perms: Int, val isOwner: Boolean, val isMember: Boolean)
