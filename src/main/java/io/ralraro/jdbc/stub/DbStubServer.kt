/*
 * Runs an HTTP stub that stands in for a database: its contract, built from the inline OpenAPI
 * spec, accepts query text posted to / and answers with rows, affected-row counts and generated
 * keys. Expectation files are converted and posted to the stub's expectations endpoint, while
 * createExpectation sends a query, with placeholders bound, through QueryRunner.
 */
package io.ralraro.jdbc.stub

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.stub.ContractStub
import io.ralraro.stub.HttpStub
import java.io.File

class DbStubServer(
    override val host: String = "localhost",
    override val port: Int = 9000,
    override val name: String
): ConnectionTarget {
    /**
     * Built from the companion's stubFeature when the instance is created; close() closes it.
     */
    private var contractStub: ContractStub = HttpStub(stubFeature, host = host, port = port, log = ::consoleLog)

    override fun loadExpectations(file: File) {
        // Either a full expectation or the query/response shorthand is accepted, as decided by
        // toStubJsonObject.
        val json = MockResultSetLoader.toStubJsonObject(file.readText()).toStringLiteral()
        val response = HttpClient.post("http://$host:$port/_ralraro/expectations", json)
        // Any status other than 200 aborts loading, naming the file's canonical path.
        if (response.statusCode != 200) {
            throw ContractException("Failed to load stub from ${file.canonicalPath}")
        }
    }

    override fun createExpectation(
        query: String?,
        placeholders: List<Any?>,
        labels: List<String>
    ): StubResult {
        // A null query throws; with no placeholders the query text is sent unchanged.
        val requestBody = if (placeholders.isEmpty()) StringValue(query!!) else DbValues.bindPlaceholders(query!!, placeholders)
        return runQuery(host = host, port = port, query = requestBody, sql = query, name = name, labels = labels)
    }

    override fun close() {
        contractStub.close()
    }

    companion object {
        /**
         * Row and generated-key values may be strings, numbers, booleans or nullable objects.
         */
        val openApiSpecYaml = """
openapi: 3.0.1
info:
  title: DB stub API
  version: "1"
paths:
  /:
    post:
      summary: Request to stub out a DB query
      requestBody:
        content:
          text/plain:
            schema:
              type: string
      responses:
        "200":
          description: DB stub response
          content:
            application/json:
              schema:
                type: object
                properties:
                  rows:
                    type: array
                    items:
                      type: object
                      additionalProperties:
                        oneOf:
                          - type: string
                          - type: number
                          - type: boolean
                          - type: object
                            nullable: true
                            properties: {}
                  affectedRows:
                    type: integer
                  generatedKeys:
                    type: array
                    items:
                      type: object
                      additionalProperties:
                        oneOf:
                          - type: string
                          - type: number
                          - type: boolean
                          - type: object
                            nullable: true
                            properties: {}
""".trim()

        /**
         * Parsed once when the class loads and shared by every instance.
         */
        val stubFeature = OpenApiSpecification.fromYAML(openApiSpecYaml, "").toFeature()
    }
}
