/* Stand-in for the maker's native DSToolkit library, which can't be had: MagicMRSPhone loads it and calls nothing in it. */
