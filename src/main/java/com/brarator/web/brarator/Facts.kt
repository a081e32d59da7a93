package com.brarator.web.brarator

/** The default permissions, owners and ACL entries gathered while loading. */
internal class Facts(val default: Int, val owners: MutableSet<String>, val acl: MutableMap<String, Int>)
