/*
 * A ComponentFactory is an InstanceProvider with no members of its own.
 */
package factory

import provider.InstanceProvider

interface ComponentFactory : InstanceProvider
