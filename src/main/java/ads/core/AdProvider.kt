package ads.core

import ads.AdLoader

/** An AdLoader whose rotation count is its own, apart from AdLoader's. */
interface AdProvider : AdLoader {
    companion object : AdLoader.Rotation()
}
