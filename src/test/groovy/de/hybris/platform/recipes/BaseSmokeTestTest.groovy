/*
 * Tests the web driver of BaseSmokeTest against a static page served on loopback at a free port.
 * It checks the page's URL, its title, lookups by id, CSS selector and XPath, and the error for a
 * missing element. Each test gets its own server and driver, and both are closed afterwards.
 */
package de.hybris.platform.recipes

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.openqa.selenium.By
import org.openqa.selenium.NoSuchElementException
import org.openqa.selenium.WebDriver

import static org.junit.Assert.assertEquals
import static org.junit.Assert.fail

/**
 * A smoke test as a recipe writes one: it extends BaseSmokeTest and drives a page through its
 * web driver.
 */
class BaseSmokeTestTest extends BaseSmokeTest {

    HttpServer shop
    WebDriver driver

    @Before
    void startShop() {
        // Binds to loopback only, and port 0 picks a free port.
        shop = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        shop.createContext('/') { exchange ->
            byte[] page = '''<html><head><title>Shop</title></head><body>
                <h1 id="headline">Welcome to the shop</h1><ul><li class="product">Camera</li><li class="product">Lens</li></ul>
                </body></html>'''.getBytes('UTF-8')
            exchange.sendResponseHeaders(200, page.length)
            exchange.responseBody.withStream { it.write(page) }
        }
        shop.start()
        // The driver comes from the inherited getWebDriver.
        driver = getWebDriver()
    }

    @After
    void stop() {
        // If getWebDriver failed, driver is null and quit is skipped, while the server is still
        // stopped.
        driver?.quit()
        shop.stop(0)
    }

    @Test
    void theDriverOpensThePageAndFindsItsElements() {
        String url = "http://127.0.0.1:${shop.address.port}/shop".toString()
        driver.get(url)
        assertEquals(url, driver.currentUrl)
        assertEquals('Shop', driver.title)
        assertEquals('Welcome to the shop', driver.findElement(By.id('headline')).text)
        assertEquals(['Camera', 'Lens'], driver.findElements(By.cssSelector('li.product'))*.text)
        assertEquals('Lens', driver.findElement(By.xpath('//ul/li[2]')).text)
        try {
            // A missing element must throw NoSuchElementException rather than return null.
            driver.findElement(By.id('cart'))
            fail('the page has no cart')
        } catch (NoSuchElementException expected) {
        }
    }
}
