/*
 * Declares HostComponent, the empty type one MultiHandler constructor takes.
 */
package ui

class HostComponent
