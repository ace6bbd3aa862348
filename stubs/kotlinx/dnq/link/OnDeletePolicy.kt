// Stand-in for the host's persistence library: what happens to linked entities on delete.
package kotlinx.dnq.link

enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }
