/*
 * Lists the tracked coins, each with a display name and the symbol or pair string for each
 * exchange; Binance and Bybit use the same symbol form, while Kraken has separate request and
 * result keys.
 */
package com.briletro.cryptoticker

enum class Coin(
    val display: String,
    val binanceSymbol: String,   // e.g. BTCUSDT
    val krakenPair: String,      // e.g. XBTUSD
    val krakenResultKey: String, // e.g. XXBTZUSD
    val coinbasePair: String,    // e.g. BTC-USD
    val bybitSymbol: String,     // e.g. BTCUSDT
) {
    /**
     * On Kraken, BTC is requested as XBTUSD but its result is keyed XXBTZUSD.
     */
    BTC("Bitcoin", "BTCUSDT", "XBTUSD", "XXBTZUSD", "BTC-USD", "BTCUSDT"),
    ETH("Ethereum", "ETHUSDT", "ETHUSD", "XETHZUSD", "ETH-USD", "ETHUSDT"),
    XRP("XRP", "XRPUSDT", "XRPUSD", "XXRPZUSD", "XRP-USD", "XRPUSDT"),
    XLM("Stellar", "XLMUSDT", "XLMUSD", "XXLMZUSD", "XLM-USD", "XLMUSDT"),
    /**
     * Here the Kraken result key equals the request pair, unlike BTC through XRP.
     */
    SOL("Solana", "SOLUSDT", "SOLUSD", "SOLUSD", "SOL-USD", "SOLUSDT"),
    ADA("Cardano", "ADAUSDT", "ADAUSD", "ADAUSD", "ADA-USD", "ADAUSDT"),
    /**
     * Dogecoin uses XDG rather than DOGE on Kraken for both keys.
     */
    DOGE("Dogecoin", "DOGEUSDT", "XDGUSD", "XDGUSD", "DOGE-USD", "DOGEUSDT"),
    LTC("Litecoin", "LTCUSDT", "LTCUSD", "XLTCZUSD", "LTC-USD", "LTCUSDT"),
    DOT("Polkadot", "DOTUSDT", "DOTUSD", "DOTUSD", "DOT-USD", "DOTUSDT"),
    LINK("Chainlink", "LINKUSDT", "LINKUSD", "LINKUSD", "LINK-USD", "LINKUSDT"),
    AVAX("Avalanche", "AVAXUSDT", "AVAXUSD", "AVAXUSD", "AVAX-USD", "AVAXUSDT"),
    TRX("Tron", "TRXUSDT", "TRXUSD", "TRXUSD", "TRX-USD", "TRXUSDT"),
    SHIB("Shiba Inu", "SHIBUSDT", "SHIBUSD", "SHIBUSD", "SHIB-USD", "SHIBUSDT"),
    PEPE("Pepe", "PEPEUSDT", "PEPEUSD", "PEPEUSD", "PEPE-USD", "PEPEUSDT"),
    HBAR("Hedera", "HBARUSDT", "HBARUSD", "HBARUSD", "HBAR-USD", "HBARUSDT"),
}
