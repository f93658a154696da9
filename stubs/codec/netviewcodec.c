/* codec stand-in: written next */
